/*
 * Feedback form record for fastjson. The JSONField names set the JSON keys, so the output uses
 * keys such as DevId and FeedBackContent instead of the Kotlin property names. Every field starts
 * as an empty string, and toString prints all of them.
 */
package com.galvabex.hotsocks.model

import com.alibaba.fastjson.annotation.JSONField

class FeedbackModel {
    @JSONField(name = "Id")
    var id = ""
    @JSONField(name = "DevId")
    var deviceId = ""
    @JSONField(name = "UserId")
    var userId = ""
    @JSONField(name = "UserName")
    var userName = ""
    @JSONField(name = "Sex")
    var sex = ""
    @JSONField(name = "PhoneNum")
    var phoneNum = ""
    @JSONField(name = "EmailAddress")
    var emailAddress = ""
    @JSONField(name = "FeedBackContent")
    var feedbackContent = ""
    /**
     * The Kotlin name differs from the key: buyLink is read and written as Link.
     */
    @JSONField(name = "Link")
    var buyLink = ""
    override fun toString(): String {
        return "FeedbackModel(id='$id', deviceId='$deviceId', userId='$userId', userName='$userName', sex='$sex', phoneNum='$phoneNum', emailAddress='$emailAddress', feedbackContent='$feedbackContent', buyLink='$buyLink')"
    }


}
