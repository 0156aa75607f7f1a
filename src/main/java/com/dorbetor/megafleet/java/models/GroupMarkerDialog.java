package com.dorbetor.megafleet.java.models;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.activities.MapActivity;
import com.dorbetor.megafleet.activities.adapters.PinsListAdapter;

import java.util.List;

/**
 * Dialog listing the pins grouped under one map marker; it listens for pin updates while open,
 * and its receiver is unregistered however the dialog is closed.
 */
public class GroupMarkerDialog {
    private List<EventPin> pins_;
    private Activity activity_;
    private MegafleetDialog incidentDialog_;
    private ListView groupMarkerListView_;
	private PinsListAdapter adapter_;
	private BroadcastReceiver pinUpdateReceiver_;

    public GroupMarkerDialog(Activity activity, List<EventPin> pins) {
        this.activity_ = activity;
		// The list is kept, not copied, so add, remove and broadcast updates change the caller's
		// list too.
		this.pins_ = pins;

        incidentDialog_ = MegafleetDialog.createDialog(activity, R.layout.dlg_group_marker);
        ImageButton closeButton = (ImageButton) incidentDialog_.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incidentDialog_.dismiss();
            }
        });

        groupMarkerListView_ = (ListView) incidentDialog_.findViewById(R.id.pins_list);
		adapter_ = new PinsListAdapter(activity, pins_);
        groupMarkerListView_.setAdapter(adapter_);

	    groupMarkerListView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    // Reads from pins_, which the adapter also shows, so positions stay aligned as
			    // long as both use the same list.
			    Pin pin = pins_.get(position);
				PinPopUpDialog.getInstance(activity,pin).show();
		    }
	    });

	    // Replaces the matching pin in the list when an updated pin is broadcast
	    pinUpdateReceiver_ = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
			    // The extra is read without a null check, so an update broadcast without it
			    // throws.
			    EventPin pinForUpdate = intent.getParcelableExtra("pin_for_update_key");
			    String updateID = pinForUpdate.getId();
			    for (int i = 0; i<pins_.size(); i++) {
				    EventPin pin = pins_.get(i);
				    // Only the first pin with the matching id is replaced; an unknown id leaves
				    // the list unchanged but the adapter is still refreshed.
				    if (pin.getId().equals(updateID)) {
					    pins_.set(i,pinForUpdate);
					    break;
				    }
			    }
			    adapter_.notifyDataSetChanged();
		    }
	    };

		LocalBroadcastManager.getInstance(activity).registerReceiver(pinUpdateReceiver_, new IntentFilter(MapActivity.ACTION_UPDATE_PIN));
		// The close button, back and a tap outside dismiss only the dialog, so the receiver goes
		// with the dialog whatever closes it.
		incidentDialog_.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				LocalBroadcastManager.getInstance(activity_).unregisterReceiver(pinUpdateReceiver_);
			}
		});
    }

    public void show() {
        incidentDialog_.show();
    }

    public void addPins(List<EventPin> pins) {
        for (EventPin pin : pins) {
            // Duplicate detection uses EventPin.equals, so a pin whose update time or favorite
            // state differs is added again.
            if (!pins_.contains(pin)) {
                pins_.add(pin);
            }
        }
		// A new adapter is set instead of calling notifyDataSetChanged; this also resets the
		// list's scroll position.
		adapter_ = new PinsListAdapter(activity_, pins_);
		groupMarkerListView_.setAdapter(adapter_);
    }

    public void removePins(List<EventPin> pins) {
        for (EventPin pin : pins) {
            // Removal also relies on EventPin.equals, so a stale copy of a pin that has since been
            // updated is not removed.
            pins_.remove(pin);
        }
		adapter_ = new PinsListAdapter(activity_, pins_);
		groupMarkerListView_.setAdapter(adapter_);
    }

    public List<EventPin> getPins() {
        return pins_;
    }

    public int getPinsQuantity() {
        return pins_.size();
    }

    public void dismiss() {
	    // Unregistering here also covers a dialog that was never shown, whose dismiss listener
	    // does not run.
	    LocalBroadcastManager.getInstance(activity_).unregisterReceiver(pinUpdateReceiver_);
	    incidentDialog_.dismiss();
    }

    public boolean isShowing() {
        return incidentDialog_.isShowing();
    }
}
