/*
 * Binds the views of the activity_main layout to typed fields so callers can reach them without
 * repeated lookups. The inflate overloads inflate R.layout.activity_main and pass the root to
 * bind, or a caller can call bind directly on a view it already inflated. bind resolves 26 child
 * views by ID in a fixed order and builds the binding only once every one is found. Otherwise it
 * throws a NullPointerException naming the first absent ID. Each field is final and set once in
 * the private constructor, so a binding never changes after creation.
 */
package com.galvabex.hotsocks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.galvabex.hotsocks.R;
import com.galvabex.hotsocks.widget.CustomDegreeRing;
import com.galvabex.hotsocks.widget.MyBatteryView;

/**
 * Fields are non-null by construction, because bind refuses to create an instance while any lookup
 * returns null.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The layout's top-level view, kept private and exposed through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView degreeNum;

  @NonNull
  public final CustomDegreeRing degreeSelector;

  @NonNull
  public final ImageView feedbackIc;

  @NonNull
  public final ConstraintLayout headerTitle;

  @NonNull
  public final RecyclerView heatingTimeView;

  @NonNull
  public final TextView powerOff;

  @NonNull
  public final Switch quickHeat;

  /**
   * scale30 through scale70 are five separate TextView lookups. Adding or removing one means
   * changing the field, the constructor parameter, the lookup in bind and the constructor call
   * together.
   */
  @NonNull
  public final TextView scale30;

  @NonNull
  public final TextView scale40;

  @NonNull
  public final TextView scale50;

  @NonNull
  public final TextView scale60;

  @NonNull
  public final TextView scale70;

  @NonNull
  public final ImageView socksLeft;

  @NonNull
  public final MyBatteryView socksLeftBattery;

  @NonNull
  public final FrameLayout socksLeftLayout;

  @NonNull
  public final ImageView socksLeftSelectStatus;

  @NonNull
  public final ImageView socksRight;

  @NonNull
  public final MyBatteryView socksRightBattery;

  @NonNull
  public final FrameLayout socksRightLayout;

  @NonNull
  public final ImageView socksRightSelectStatus;

  @NonNull
  public final TextView temp40;

  @NonNull
  public final TextView temp50;

  @NonNull
  public final TextView temp60;

  @NonNull
  public final TextView tempUnit;

  @NonNull
  public final TextView temperatureC;

  @NonNull
  public final TextView temperatureF;

  /**
   * Private so that instances come only from bind, which has already checked every argument.
   * Argument order must match the call at the end of bind. Thirteen parameters share the TextView
   * type, so swapping two of them would still compile and silently bind fields to the wrong views.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull TextView degreeNum,
      @NonNull CustomDegreeRing degreeSelector, @NonNull ImageView feedbackIc,
      @NonNull ConstraintLayout headerTitle, @NonNull RecyclerView heatingTimeView,
      @NonNull TextView powerOff, @NonNull Switch quickHeat, @NonNull TextView scale30,
      @NonNull TextView scale40, @NonNull TextView scale50, @NonNull TextView scale60,
      @NonNull TextView scale70, @NonNull ImageView socksLeft,
      @NonNull MyBatteryView socksLeftBattery, @NonNull FrameLayout socksLeftLayout,
      @NonNull ImageView socksLeftSelectStatus, @NonNull ImageView socksRight,
      @NonNull MyBatteryView socksRightBattery, @NonNull FrameLayout socksRightLayout,
      @NonNull ImageView socksRightSelectStatus, @NonNull TextView temp40,
      @NonNull TextView temp50, @NonNull TextView temp60, @NonNull TextView tempUnit,
      @NonNull TextView temperatureC, @NonNull TextView temperatureF) {
    this.rootView = rootView;
    this.degreeNum = degreeNum;
    this.degreeSelector = degreeSelector;
    this.feedbackIc = feedbackIc;
    this.headerTitle = headerTitle;
    this.heatingTimeView = heatingTimeView;
    this.powerOff = powerOff;
    this.quickHeat = quickHeat;
    this.scale30 = scale30;
    this.scale40 = scale40;
    this.scale50 = scale50;
    this.scale60 = scale60;
    this.scale70 = scale70;
    this.socksLeft = socksLeft;
    this.socksLeftBattery = socksLeftBattery;
    this.socksLeftLayout = socksLeftLayout;
    this.socksLeftSelectStatus = socksLeftSelectStatus;
    this.socksRight = socksRight;
    this.socksRightBattery = socksRightBattery;
    this.socksRightLayout = socksRightLayout;
    this.socksRightSelectStatus = socksRightSelectStatus;
    this.temp40 = temp40;
    this.temp50 = temp50;
    this.temp60 = temp60;
    this.tempUnit = tempUnit;
    this.temperatureC = temperatureC;
    this.temperatureF = temperatureF;
  }

  /**
   * Narrows the ViewBinding return type to ConstraintLayout, so callers can use ConstraintLayout
   * methods on the root without casting.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root gets no layout params from a container and is not
   * attached anywhere; the caller must place getRoot() itself.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and attaches by hand below, so root is the layout's
    // own top view rather than the parent. A non-null parent still supplies layout params for that
    // root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // attachToParent true requires a non-null parent. The single-argument overload never reaches
    // this call because it passes false.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate overloads end here, so the same ID checks apply whether or not the view was
    // attached.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Look up every required view; the first missing one is reported by its resource name.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the ID just tried,
    // which is how the code after the block knows which view was absent. The return inside is
    // reached only when all 26 lookups succeed. Example: if scale_40 and temp_60 are both missing,
    // scale_40 is checked first, so it is the one reported.
    missingId: {
      id = R.id.degreeNum;
      // findViewById returns a View, and this cast assumes the layout declares the ID as a
      // TextView. Any other type throws ClassCastException here rather than the missing-view
      // error; the same holds for every cast below.
      TextView degreeNum = (TextView) rootView.findViewById(id);
      if (degreeNum == null) {
        break missingId;
      }

      id = R.id.degree_selector;
      CustomDegreeRing degreeSelector = (CustomDegreeRing) rootView.findViewById(id);
      if (degreeSelector == null) {
        break missingId;
      }

      id = R.id.feedback_ic;
      ImageView feedbackIc = (ImageView) rootView.findViewById(id);
      if (feedbackIc == null) {
        break missingId;
      }

      id = R.id.header_title;
      ConstraintLayout headerTitle = (ConstraintLayout) rootView.findViewById(id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.heating_time_view;
      RecyclerView heatingTimeView = (RecyclerView) rootView.findViewById(id);
      if (heatingTimeView == null) {
        break missingId;
      }

      id = R.id.power_off;
      TextView powerOff = (TextView) rootView.findViewById(id);
      if (powerOff == null) {
        break missingId;
      }

      id = R.id.quick_heat;
      Switch quickHeat = (Switch) rootView.findViewById(id);
      if (quickHeat == null) {
        break missingId;
      }

      id = R.id.scale_30;
      TextView scale30 = (TextView) rootView.findViewById(id);
      if (scale30 == null) {
        break missingId;
      }

      id = R.id.scale_40;
      TextView scale40 = (TextView) rootView.findViewById(id);
      if (scale40 == null) {
        break missingId;
      }

      id = R.id.scale_50;
      TextView scale50 = (TextView) rootView.findViewById(id);
      if (scale50 == null) {
        break missingId;
      }

      id = R.id.scale_60;
      TextView scale60 = (TextView) rootView.findViewById(id);
      if (scale60 == null) {
        break missingId;
      }

      id = R.id.scale_70;
      TextView scale70 = (TextView) rootView.findViewById(id);
      if (scale70 == null) {
        break missingId;
      }

      id = R.id.socksLeft;
      ImageView socksLeft = (ImageView) rootView.findViewById(id);
      if (socksLeft == null) {
        break missingId;
      }

      id = R.id.socks_left_battery;
      MyBatteryView socksLeftBattery = (MyBatteryView) rootView.findViewById(id);
      if (socksLeftBattery == null) {
        break missingId;
      }

      id = R.id.socksLeftLayout;
      FrameLayout socksLeftLayout = (FrameLayout) rootView.findViewById(id);
      if (socksLeftLayout == null) {
        break missingId;
      }

      id = R.id.socks_left_select_status;
      ImageView socksLeftSelectStatus = (ImageView) rootView.findViewById(id);
      if (socksLeftSelectStatus == null) {
        break missingId;
      }

      id = R.id.socksRight;
      ImageView socksRight = (ImageView) rootView.findViewById(id);
      if (socksRight == null) {
        break missingId;
      }

      id = R.id.socks_right_battery;
      MyBatteryView socksRightBattery = (MyBatteryView) rootView.findViewById(id);
      if (socksRightBattery == null) {
        break missingId;
      }

      id = R.id.socksRightLayout;
      FrameLayout socksRightLayout = (FrameLayout) rootView.findViewById(id);
      if (socksRightLayout == null) {
        break missingId;
      }

      id = R.id.socks_right_select_status;
      ImageView socksRightSelectStatus = (ImageView) rootView.findViewById(id);
      if (socksRightSelectStatus == null) {
        break missingId;
      }

      id = R.id.temp_40;
      TextView temp40 = (TextView) rootView.findViewById(id);
      if (temp40 == null) {
        break missingId;
      }

      id = R.id.temp_50;
      TextView temp50 = (TextView) rootView.findViewById(id);
      if (temp50 == null) {
        break missingId;
      }

      id = R.id.temp_60;
      TextView temp60 = (TextView) rootView.findViewById(id);
      if (temp60 == null) {
        break missingId;
      }

      id = R.id.temp_unit;
      TextView tempUnit = (TextView) rootView.findViewById(id);
      if (tempUnit == null) {
        break missingId;
      }

      id = R.id.temperature_C;
      TextView temperatureC = (TextView) rootView.findViewById(id);
      if (temperatureC == null) {
        break missingId;
      }

      id = R.id.temperature_F;
      TextView temperatureF = (TextView) rootView.findViewById(id);
      if (temperatureF == null) {
        break missingId;
      }

      // The root is cast only after all child lookups, so a root that is not a ConstraintLayout
      // fails with ClassCastException only once every child has been found.
      return new ActivityMainBinding((ConstraintLayout) rootView, degreeNum, degreeSelector,
          feedbackIc, headerTitle, heatingTimeView, powerOff, quickHeat, scale30, scale40, scale50,
          scale60, scale70, socksLeft, socksLeftBattery, socksLeftLayout, socksLeftSelectStatus,
          socksRight, socksRightBattery, socksRightLayout, socksRightSelectStatus, temp40, temp50,
          temp60, tempUnit, temperatureC, temperatureF);
    }
    // getResourceName turns the numeric ID into the package:type/entry form, so the message names
    // the view instead of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, rather than returning null, means callers never receive a partly bound
    // object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
