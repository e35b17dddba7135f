/*
 * Binds the views of the registration dialog layout to typed fields, so callers need no lookups of
 * their own. Both inflate overloads build the view tree from R.layout.dialog_register and pass it
 * to bind. bind finds seven required child views by id and builds the immutable holder through the
 * private constructor only when all of them are present. A caller can also pass an already
 * inflated view straight to bind.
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

public final class DialogRegisterBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView registerContinue;

    @NonNull
    public final EditText registerEmailAddress;

    @NonNull
    public final EditText registerPhoneNum;

    @NonNull
    public final TextView registerPost;

    @NonNull
    public final EditText registerSex;

    @NonNull
    public final TextView registerTitle;

    @NonNull
    public final EditText registerUserName;

    /**
     * Private, so instances come only from bind, which has already checked that every argument was
     * found and is non-null.
     */
    private DialogRegisterBinding(@NonNull LinearLayout rootView, @NonNull TextView registerContinue,
            @NonNull EditText registerEmailAddress, @NonNull EditText registerPhoneNum,
            @NonNull TextView registerPost, @NonNull EditText registerSex, @NonNull TextView registerTitle,
            @NonNull EditText registerUserName) {
        this.rootView = rootView;
        this.registerContinue = registerContinue;
        this.registerEmailAddress = registerEmailAddress;
        this.registerPhoneNum = registerPhoneNum;
        this.registerPost = registerPost;
        this.registerSex = registerSex;
        this.registerTitle = registerTitle;
        this.registerUserName = registerUserName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogRegisterBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and does not attach, so no container supplies layout params for
        // the root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogRegisterBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the inflater can build layout params for the root.
        // Attaching is done separately below, so the returned view is the inflated root rather
        // than the parent. When attachToParent is true, parent must be non-null.
        View root = inflater.inflate(R.layout.dialog_register, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogRegisterBinding bind(@NonNull View rootView) {
        // id holds the view currently looked up, so a missing one can be reported by name.
        int id;
        // Each lookup that returns null breaks out of this labeled block to the throw below, with
        // id still set to the missing view. The return is reached only when all seven views are
        // found. For example, a layout without register_phone_num stops at the third check, and
        // the exception names that id.
        missingId: {
            id = R.id.register_continue;
            TextView registerContinue = (TextView) rootView.findViewById(id);
            if (registerContinue == null) {
                break missingId;
            }

            id = R.id.register_email_address;
            EditText registerEmailAddress = (EditText) rootView.findViewById(id);
            if (registerEmailAddress == null) {
                break missingId;
            }

            id = R.id.register_phone_num;
            EditText registerPhoneNum = (EditText) rootView.findViewById(id);
            if (registerPhoneNum == null) {
                break missingId;
            }

            id = R.id.register_post;
            TextView registerPost = (TextView) rootView.findViewById(id);
            if (registerPost == null) {
                break missingId;
            }

            id = R.id.register_sex;
            EditText registerSex = (EditText) rootView.findViewById(id);
            if (registerSex == null) {
                break missingId;
            }

            id = R.id.register_title;
            TextView registerTitle = (TextView) rootView.findViewById(id);
            if (registerTitle == null) {
                break missingId;
            }

            id = R.id.register_user_name;
            EditText registerUserName = (EditText) rootView.findViewById(id);
            if (registerUserName == null) {
                break missingId;
            }

            // The cast requires the given root itself to be a LinearLayout; any other type throws
            // ClassCastException here.
            return new DialogRegisterBinding((LinearLayout) rootView, registerContinue,
                    registerEmailAddress, registerPhoneNum, registerPost, registerSex,
                    registerTitle, registerUserName);
        }
        // Turns the numeric id into its full resource name so the message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
