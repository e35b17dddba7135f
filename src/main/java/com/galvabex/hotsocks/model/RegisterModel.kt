/*
 * User registration record for fastjson. JSONField sets each JSON key, so gender maps to Sex and
 * email maps to EmailAddress. Every field starts as an empty string.
 */
package com.galvabex.hotsocks.model

import com.alibaba.fastjson.annotation.JSONField

class RegisterModel {
    @JSONField(name = "Id")
    var id: String = ""
    @JSONField(name = "UserName")
    var userName: String = ""
    @JSONField(name = "Sex")
    var gender: String = ""
    @JSONField(name = "PhoneNum")
    var phoneNum: String = ""
    @JSONField(name = "EmailAddress")
    var email: String = ""
    override fun toString(): String {
        return "RegisterModel(id='$id', userName='$userName', gender='$gender', phoneNum='$phoneNum', email='$email')"
    }
}
