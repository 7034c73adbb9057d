/*
 * Binds a list of EmergencyPhoneNumberButtonItem to rows of the emergency_phonenumber_button
 * layout, setting each row's icon, title and phone number from the item at its position. The same
 * list goes to ArrayAdapter, so the row count comes from the superclass, while getView reads the
 * stored reference.
 */
package com.mellator.safeture.ui.emergency;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellator.safeture.R;

import java.util.List;

public class EmergencyPhoneNumberButtonAdapter extends ArrayAdapter<EmergencyPhoneNumberButtonItem> {
    /**
     * Used to get a LayoutInflater when no row can be recycled.
     */
    Context context;
    int resource;
    List<EmergencyPhoneNumberButtonItem> emergencyNumberButtonItems;


    EmergencyPhoneNumberButtonAdapter(Context context, List<EmergencyPhoneNumberButtonItem> emergencyNumberButtonItems) {
        // The layout id given to the superclass matches the one getView inflates; the list is also
        // kept so getView can index it.
        super(context, R.layout.emergency_phonenumber_button , emergencyNumberButtonItems);
        this.context = context;
        this.emergencyNumberButtonItems = emergencyNumberButtonItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is offered; child views are looked up on every call,
        // since no holder is cached.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null root, no parent's layout parameters are applied to the inflated row.
            convertView = layoutInflater.inflate(R.layout.emergency_phonenumber_button, null);
        }
        ImageView imageView = (ImageView)convertView.findViewById(R.id.emergency_phonenumber_button_logo);
        TextView emergencyPhoneNumberTitle =
                (TextView)convertView.findViewById(R.id.emergeny_phonenumber_title);
        TextView emergencyPhoneNumberPhoneNumber =
                (TextView)convertView.findViewById(R.id.emergeny_phonenumber_phonenumber);

        EmergencyPhoneNumberButtonItem item = this.emergencyNumberButtonItems.get(position);

        imageView.setImageResource(item.getIcon());
        emergencyPhoneNumberTitle.setText(item.getTitle());
        emergencyPhoneNumberPhoneNumber.setText(item.getPhoneNumber());

        return convertView;
    }

}
