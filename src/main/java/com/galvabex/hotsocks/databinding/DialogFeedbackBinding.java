/*
 * Binds the dialog_feedback layout to typed fields: six EditTexts, one TextView and a LinearLayout
 * root. inflate inflates R.layout.dialog_feedback without attaching it, adds it to the given
 * parent if asked, and delegates to bind. bind finds each child by ID in a fixed order and builds
 * the immutable binding only when all seven are present. A missing view produces a
 * NullPointerException naming the first absent ID.
 */
package com.galvabex.hotsocks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.galvabex.hotsocks.R;

public final class DialogFeedbackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText buyAddress;

  @NonNull
  public final EditText feedbackContent;

  @NonNull
  public final EditText feedbackEmailAddress;

  @NonNull
  public final EditText feedbackPhoneNum;

  /**
   * feedbackPost is typed as TextView, unlike the six EditText fields. Because EditText extends
   * TextView, its cast would accept either type, while the EditText casts require the layout to
   * declare those IDs as EditText.
   */
  @NonNull
  public final TextView feedbackPost;

  @NonNull
  public final EditText feedbackSex;

  @NonNull
  public final EditText feedbackUserName;

  /**
   * Parameter order must match the call at the end of bind. Six parameters share the EditText
   * type, so swapping two would compile and bind fields to the wrong views.
   */
  private DialogFeedbackBinding(@NonNull LinearLayout rootView, @NonNull EditText buyAddress,
      @NonNull EditText feedbackContent, @NonNull EditText feedbackEmailAddress,
      @NonNull EditText feedbackPhoneNum, @NonNull TextView feedbackPost,
      @NonNull EditText feedbackSex, @NonNull EditText feedbackUserName) {
    this.rootView = rootView;
    this.buyAddress = buyAddress;
    this.feedbackContent = feedbackContent;
    this.feedbackEmailAddress = feedbackEmailAddress;
    this.feedbackPhoneNum = feedbackPhoneNum;
    this.feedbackPost = feedbackPost;
    this.feedbackSex = feedbackSex;
    this.feedbackUserName = feedbackUserName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added by hand when attachToParent is true, which then
    // needs a non-null parent. Otherwise parent only supplies layout params.
    View root = inflater.inflate(R.layout.dialog_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFeedbackBinding bind(@NonNull View rootView) {
    // Look up every required view; the first missing one is reported by its resource name.
    int id;
    // Lookups run in declaration order. Example: if feedback_content and feedback_sex are both
    // absent, id still holds feedback_content when the block breaks, so that is the name reported.
    missingId: {
      id = R.id.buy_address;
      EditText buyAddress = (EditText) rootView.findViewById(id);
      if (buyAddress == null) {
        break missingId;
      }

      id = R.id.feedback_content;
      EditText feedbackContent = (EditText) rootView.findViewById(id);
      if (feedbackContent == null) {
        break missingId;
      }

      id = R.id.feedback_email_address;
      EditText feedbackEmailAddress = (EditText) rootView.findViewById(id);
      if (feedbackEmailAddress == null) {
        break missingId;
      }

      id = R.id.feedback_phone_num;
      EditText feedbackPhoneNum = (EditText) rootView.findViewById(id);
      if (feedbackPhoneNum == null) {
        break missingId;
      }

      id = R.id.feedback_post;
      TextView feedbackPost = (TextView) rootView.findViewById(id);
      if (feedbackPost == null) {
        break missingId;
      }

      id = R.id.feedback_sex;
      EditText feedbackSex = (EditText) rootView.findViewById(id);
      if (feedbackSex == null) {
        break missingId;
      }

      id = R.id.feedback_user_name;
      EditText feedbackUserName = (EditText) rootView.findViewById(id);
      if (feedbackUserName == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after every child is found, so a root of another
      // type fails with ClassCastException instead of the missing-view message.
      return new DialogFeedbackBinding((LinearLayout) rootView, buyAddress, feedbackContent,
          feedbackEmailAddress, feedbackPhoneNum, feedbackPost, feedbackSex, feedbackUserName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
