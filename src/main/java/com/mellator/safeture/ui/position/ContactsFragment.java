/*
 * Lists the device contacts read once in onCreate and titles the action bar "Share To". Each row
 * shows one contact's name, and tapping a row passes that contact's phone contact ID to the host
 * activity's onOpenFavoriteItem. The same list backs the adapter and the click lookup, so row
 * positions match list indexes.
 */
package com.mellator.safeture.ui.position;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mellator.safeture.OnModifyFavoritesItemListener;
import com.mellator.safeture.R;
import com.mellator.safeture.app.ContactsInfo;

import java.util.List;

public class ContactsFragment extends ListFragment {

    public static final String TAG = "ContactsFragment";

    /**
     * Loaded in onCreate before onCreateView builds the adapter, which depends on it.
     */
    private List<ContactInfo> allContacts;
    private ContactsAdapter adapter;
    private OnModifyFavoritesItemListener onModifyFavoritesItemListener;

    public ContactsFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the listener; otherwise this cast throws
        // ClassCastException.
        onModifyFavoritesItemListener = (OnModifyFavoritesItemListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment creation, so contacts changed later show only after the fragment
        // is recreated.
        allContacts = ContactsInfo.readAllContacts(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);

        // A new adapter per view creation, over the same list instance kept in allContacts.
        adapter =
                new ContactsAdapter(getActivity(), R.layout.contacts_list_item, allContacts);

        setListAdapter(adapter);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle("Share To");
        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Position indexes allContacts directly, which holds because the adapter was built from
        // that same list.
        onModifyFavoritesItemListener.onOpenFavoriteItem(allContacts.get(position).getPhoneContactID());
    }

    /**
     * Binds rows from the fragment's allContacts rather than its own copy.
     */
    public class ContactsAdapter extends ArrayAdapter<ContactInfo> {

        private final int layoutResourceId;
        private final Context context;

        ContactsAdapter(Context context,
                        int layoutResourceId,
                        List<ContactInfo> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View row = convertView;
            // Inflates and caches the TextView in a holder only for new rows; recycled rows reuse
            // the holder from their tag.
            if (row == null) {
                // Requires the context to be an Activity; the fragment passes getActivity().
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) row.findViewById(R.id.contact_list_item);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            ContactInfo item = allContacts.get(position);
            holder.textView.setText(item.getContactName());

            return row;

        }
    }

    /**
     * Static, so holders keep no reference to the fragment.
     */
    public static class ViewHolder {
        public TextView textView;
    }
}
