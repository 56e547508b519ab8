/*
 * Holds direct references to the views of the activity_card layout, so callers skip repeated
 * lookups. Either inflate overload builds the view tree and passes it to bind. bind finds the four
 * CardView children by id, casts the root to LinearLayout and stores everything in an immutable
 * holder. The root is exposed twice, through getRoot() and as clRoot.
 */
package com.zalvitia.fgv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.zalvitia.fgv.R;

public final class ActivityCardBinding {
  private final LinearLayout rootView;

  public final CardView cardSoh;

  public final CardView cardXtr01;

  public final CardView cardXtr02;

  public final CardView cardXtr03;

  /**
   * Same object as rootView, because bind passes the cast root for both.
   */
  public final LinearLayout clRoot;

  private ActivityCardBinding(LinearLayout rootView, CardView cardSoh,
      CardView cardXtr01, CardView cardXtr02, CardView cardXtr03,
      LinearLayout clRoot) {
    this.rootView = rootView;
    this.cardSoh = cardSoh;
    this.cardXtr01 = cardXtr01;
    this.cardXtr02 = cardXtr02;
    this.cardXtr03 = cardXtr03;
    this.clRoot = clRoot;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityCardBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToParent false so that parent only supplies layout params, then adds the
   * view itself when asked; passing true with a null parent fails at addView.
   */
  public static ActivityCardBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityCardBinding bind(View rootView) {
    // Each required child is looked up in turn; the id of the first missing one is reported.
    int id;
    missingId: {
      id = R.id.cardSoh;
      CardView cardSoh = rootView.findViewById(id);
      if (cardSoh == null) {
        break missingId;
      }

      id = R.id.cardXtr01;
      CardView cardXtr01 = rootView.findViewById(id);
      if (cardXtr01 == null) {
        break missingId;
      }

      id = R.id.cardXtr02;
      CardView cardXtr02 = rootView.findViewById(id);
      if (cardXtr02 == null) {
        break missingId;
      }

      id = R.id.cardXtr03;
      CardView cardXtr03 = rootView.findViewById(id);
      if (cardXtr03 == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after all four cards
      // were found.
      LinearLayout clRoot = (LinearLayout) rootView;

      return new ActivityCardBinding((LinearLayout) rootView, cardSoh, cardXtr01, cardXtr02,
          cardXtr03, clRoot);
    }
    // Reached only through a break; id still holds the failing id, which is turned into a full
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
