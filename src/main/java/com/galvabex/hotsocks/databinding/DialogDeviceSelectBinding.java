/*
 * Binds the dialog_device_select layout to a typed holder for its single ListView, devices_list.
 * The inflate overloads inflate the layout and pass the root to bind. bind looks up the list,
 * casts the root to ConstraintLayout, and throws a NullPointerException naming devices_list if the
 * list is absent.
 */
package com.galvabex.hotsocks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.galvabex.hotsocks.R;

public final class DialogDeviceSelectBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView devicesList;

  private DialogDeviceSelectBinding(@NonNull ConstraintLayout rootView,
      @NonNull ListView devicesList) {
    this.rootView = rootView;
    this.devicesList = devicesList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDeviceSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDeviceSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false. When attachToParent is true, the root is added afterwards,
    // which requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_device_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDeviceSelectBinding bind(@NonNull View rootView) {
    int id;
    // There is only one lookup, so reaching the code after this block always means devices_list
    // was not found.
    missingId: {
      id = R.id.devices_list;
      ListView devicesList = (ListView) rootView.findViewById(id);
      if (devicesList == null) {
        break missingId;
      }

      return new DialogDeviceSelectBinding((ConstraintLayout) rootView, devicesList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
