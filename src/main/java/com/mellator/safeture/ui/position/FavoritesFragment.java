/*
 * Shows a list in three sections: a private-mode switch, the user's alias plus one on/off switch
 * per stored favorite, and the friends who share a position. updateList builds two parallel lists,
 * listData holding each row's payload and itemTypes holding its kind. The adapter and the click
 * handler both read these by the same position, so the two lists must always grow together.
 * Favorites are read from DbAdapter by addFavorites before updateList runs, and friends arrive
 * through setFriends. Switch and editor listeners write changes to preferences, the database and
 * the server proxy, and the host activity must implement the three listener interfaces and be a
 * MainActivity.
 */
package com.mellator.safeture.ui.position;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.mellator.common.SafetureApplication;
import com.mellator.common.db.DbAdapter;
import com.mellator.common.model.Favorite;
import com.mellator.common.server.ServerProxy;
import com.mellator.common.util.PrefsUtil;
import com.mellator.safeture.MainActivity;
import com.mellator.safeture.OnModifyFavoritesItemListener;
import com.mellator.safeture.R;
import com.mellator.safeture.server.ServerHelper;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends ListFragment {
    /**
     * Row kinds returned by getItemViewType; ListView uses them as indexes into its recycled-view
     * pools, so they must stay in the range 0 to TYPE_MAX_COUNT - 1.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_PRIVATE_BUTTON = 2;
    private static final int TYPE_MY_NAME_ITEM = 3;
    private static final int TYPE_MY_POSITION_SHARING = 4;
    private static final int TYPE_FRIEND_POSITION_SHARING = 5;
    /**
     * Six kinds, so getViewTypeCount returns 6; a new kind needs a value below this and this bound
     * moved up.
     */
    private static final int TYPE_MAX_COUNT = TYPE_FRIEND_POSITION_SHARING + 1;

    private OnModifyFavoritesItemListener onModifyFavoritesItemListener;
    private OnAddFavoritesListener onAddFavoritesListener;
    private OnSetDisplayNameListener onSetDisplayNameListener;

    private FavoritesAdapter adapter;
    private DbAdapter dbAdapter;

    public static final String TAG = "FavoritesFragment";

    /**
     * Starts empty so updateList can iterate it even when setFriends was never called.
     */
    private List<SharedFriend> friends = new ArrayList<>();
    /**
     * Null until addFavorites runs; updateList iterates it without a check, so addFavorites must
     * come first.
     */
    private Favorite[] favorites;

    /**
     * Parallel to listData: entry i here decides how entry i there is cast and drawn.
     */
    private ArrayList<Integer> itemTypes = new ArrayList<>();
    /**
     * Raw list because it mixes String, Favorite and SharedFriend payloads.
     */
    private ArrayList listData = new ArrayList();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each cast throws ClassCastException if the host activity lacks that interface.
        onModifyFavoritesItemListener = (OnModifyFavoritesItemListener) activity;
        onAddFavoritesListener = (OnAddFavoritesListener) activity;
        onSetDisplayNameListener = (OnSetDisplayNameListener) activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.favorites, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        final int id = item.getItemId();
        if (id == R.id.action_add_friends) {
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            // Request code 100 is not checked in onActivityResult, so every OK result is handled
            // as a picked contact.
            startActivityForResult(contactPickerIntent, 100);
            retVal = true;
        }
        else {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick skips the query entirely.
        if (resultCode == Activity.RESULT_OK) {
            Uri contactUri = data.getData();
            String[] projection = {ContactsContract.Data.CONTACT_ID};
            // The picker was limited to phone rows, so the URI points at one data row; only its
            // CONTACT_ID column is read.
            Cursor cursor = getActivity().getContentResolver().query(contactUri, projection, null, null, null);
            cursor.moveToFirst();
            // Retrieve the contact ID of the picked entry
            long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
            cursor.close();
            // The activity opens the favorite screen for the picked contact.
            onModifyFavoritesItemListener.onOpenFavoriteItem(id);
        }
    }

    /**
     * Only stores the list; rows change after the next updateList call.
     */
    public void setFriends(List<SharedFriend> friends) {
        this.friends = friends;
    }

    public interface OnAddFavoritesListener {
        public void onOpenAddContactFragment();
    }

    public interface OnSetDisplayNameListener {
        public void setDisplayName(String name);
    }

    /**
     * dbAdapter is created in onCreate, so this must run after onCreate; the database is opened
     * and closed around each read.
     */
    public void addFavorites() {
        dbAdapter.open();
        this.favorites = dbAdapter.getFavorites();
        dbAdapter.close();
    }

    public FavoritesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbAdapter = new DbAdapter(getActivity());

    }

    /**
     * Cached child views of one row; only the fields that row's type uses are set, the rest stay
     * null.
     */
    public static class ViewHolder {
        public TextView textView;
        public Switch switchView;
        public EditText editText;
    }

    private class FavoritesAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public FavoritesAdapter() {
            inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // Reads the kind recorded by updateList for this position.
            return itemTypes.get(position);

        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as id, so ids shift whenever the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);
            ViewHolder holder;
            // Views are inflated only when none is recycled; ListView recycles within one view
            // type, so a reused view's holder has the fields this type needs.
            if (convertView == null) {
                holder = new ViewHolder();
                switch (type) {
                    case TYPE_HEADER: {
                        convertView = inflater.inflate(R.layout.list_header, parent, false);
                        // Headers and footers are disabled so they do not react as list items.
                        convertView.setEnabled(false);
                        convertView.setOnClickListener(null);
                        holder.textView = (TextView) convertView.findViewById(R.id.label_header);
                        break;
                    }
                    case TYPE_FOOTER: {
                        convertView = inflater.inflate(R.layout.list_footer, parent, false);
                        convertView.setEnabled(false);
                        convertView.setOnClickListener(null);
                        holder.textView = (TextView) convertView.findViewById(R.id.label_footer);
                        break;
                    }
                    case TYPE_PRIVATE_BUTTON: {
                        convertView = inflater.inflate(R.layout.favorites_private_button, parent, false);
                        convertView.setOnClickListener(null);
                        holder.switchView = (Switch) convertView.findViewById(R.id.private_mode_button);
                        break;
                    }
                    case TYPE_MY_NAME_ITEM: {
                        convertView = inflater.inflate(R.layout.favorites_alias_item, parent, false);
                        holder.editText = (EditText) convertView.findViewById(R.id.favorites_alias_edit);
                        convertView.setOnClickListener(null);
                        break;
                    }
                    case TYPE_MY_POSITION_SHARING: {
                        convertView = inflater.inflate(R.layout.favorites_my_shares_item, parent, false);
                        holder.textView = (TextView) convertView.findViewById(R.id.my_share_text);
                        holder.switchView = (Switch) convertView.findViewById(R.id.my_share_switch);
                        break;
                    }
                    case TYPE_FRIEND_POSITION_SHARING: {
                        convertView = inflater.inflate(R.layout.favorites_friend_position_share_item, parent,
                                false);
                        holder.textView = (TextView) convertView.findViewById(R.id.friend_position_share_name);
                        break;
                    }
                }
                // Stores the holder so recycled views skip the findViewById lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Binding runs for new and recycled views alike, refreshing every row from current
            // data.
            switch (type) {
                case TYPE_FOOTER:
                case TYPE_HEADER: {
                    holder.textView.setText((String) listData.get(position));
                    break;
                }
                case TYPE_PRIVATE_BUTTON: {
                    // The listener is detached before setChecked so showing the saved state does
                    // not fire privateModeButtonChangeListener and resend it to the server.
                    holder.switchView.setOnCheckedChangeListener(null);
                    holder.switchView.setChecked(PrefsUtil.getFriendSharing(getActivity()));
                    holder.switchView.setOnCheckedChangeListener(privateModeButtonChangeListener);
                    break;
                }
                case TYPE_MY_NAME_ITEM: {
                    // The alias comes from preferences, not from listData, whose entry here is an
                    // empty string.
                    String alias = PrefsUtil.getAlias(getActivity());
                    holder.editText.setText(alias);
                    Log.d(TAG, "TYPE_MY_NAME_ITEM");
                    holder.editText.setOnEditorActionListener(aliasActionListener);
                    break;
                }
                case TYPE_MY_POSITION_SHARING: {
                    Favorite favorite = (Favorite) listData.get(position);
                    holder.textView.setText(favorite.getName());
                    // Same detach step as the private switch: a recycled view's old listener would
                    // otherwise record this favorite's state as a user change.
                    holder.switchView.setOnCheckedChangeListener(null);
                    holder.switchView.setChecked(favorite.isEnabled());
                    holder.switchView.setOnCheckedChangeListener(enableFavoriteChangeListener);
                    break;
                }
                case TYPE_FRIEND_POSITION_SHARING: {
                    SharedFriend sf = (SharedFriend) listData.get(position);
                    holder.textView.setText(sf.name);
                    // First icon by default, second when followMeHome is set.
                    int icon = R.drawable.friend_position01;
                    if (sf.followMeHome) {
                        icon = R.drawable.friend_position02;
                    }
                    holder.textView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                    break;
                }
            }

            return convertView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);

        // Redraws the options menu so the add-friends action from onCreateOptionsMenu appears.
        ActivityCompat.invalidateOptionsMenu(getActivity());
        // Order matters: favorites load first, the adapter must exist because updateList calls
        // notifyDataSetChanged on it, and only then is it attached.
        addFavorites();

        adapter = new FavoritesAdapter();
        updateList();
        setListAdapter(adapter);

        ((MainActivity) getActivity()).actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        setHasOptionsMenu(true);
        actionBar.setTitle("Favorites");
        actionBar.setDisplayHomeAsUpEnabled(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws rows so switches and alias reflect current preferences; it does not rebuild
        // listData, so new favorites or friends need updateList.
        adapter.notifyDataSetChanged();
    }

    private CompoundButton.OnCheckedChangeListener enableFavoriteChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Finds the row holding this switch; the entry at that position in listData is
                    // the favorite it controls.
                    int pos = getListView().getPositionForView(compoundButton);
                    Favorite favorite = (Favorite) listData.get(pos);
                    favorite.setEnabled(b);
                    dbAdapter.open();
                    // The favorite is saved first, then helper.setFriends sends the friend data to
                    // the server.
                    dbAdapter.updateFavorite(favorite);
                    dbAdapter.close();
                    SafetureApplication sa = (SafetureApplication) getActivity().getApplication();
                    ServerHelper helper = new ServerHelper(sa.getLogger(), sa.getServerProxy());
                    helper.setFriends(getActivity());
                }
            };

    private CompoundButton.OnCheckedChangeListener privateModeButtonChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The choice is stored locally and sent to the server proxy on each change.
                    PrefsUtil.setFriendSharing(getActivity(), b);
                    SafetureApplication sa = (SafetureApplication) getActivity().getApplication();
                    sa.getServerProxy().setFriendSharing(b);
                }
            };

    private TextView.OnEditorActionListener aliasActionListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    boolean retVal = false;
                    // Only the Done action saves; other actions return false so the system handles
                    // them as usual.
                    if (i == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                        String alias = textView.getText().toString();
                        // The alias is saved to preferences before the server call, so the field
                        // shows it on rebind.
                        PrefsUtil.setAlias(getActivity(), alias);
                        SafetureApplication sa = (SafetureApplication) getActivity().getApplicationContext();
                        ServerProxy sp = sa.getServerProxy();
                        // Sends the alias to the server; done receives null, so the result is not
                        // handled here.
                        sp.setAlias(alias).done(null);
                        retVal = true ;
                    }
                    return retVal;
                }
            };
    /**
     * Rebuilds both lists in display order. For example, with 2 favorites and 1 friend there are
     * 11 rows: 0 header, 1 private switch, 2 footer, 3 header, 4 alias, 5 and 6 favorites, 7
     * footer, 8 header, 9 friend, 10 footer.
     */
    public void updateList() {
        // New lists are created rather than cleared, then the adapter is told to redraw.
        itemTypes = new ArrayList<>();
        listData = new ArrayList();

        addHeader(getActivity().getString(R.string.private_list_header));
        addPrivateButton();
        addFooter(getActivity().getString(R.string.private_list_footer));

        addHeader(getActivity().getString(R.string.favorite_list_header));
        addAliasItem();
        for (Favorite favorite : favorites) {
            addPositionSharing(favorite);
        }
        addFooter(getActivity().getString(R.string.favorite_list_footer));

        addHeader(getActivity().getString(R.string.friend_position_sharing_list_header));

        for (SharedFriend friend : friends) {
            addFriendShare(friend);
        }
        addFooter(getActivity().getString(R.string.friend_position_sharing_list_footer));

        adapter.notifyDataSetChanged();
    }

    /**
     * Each add method appends to both lists together to keep them aligned.
     */
    public void addHeader(String header) {
        listData.add(header);
        itemTypes.add(TYPE_HEADER);
    }

    public void addFooter(String footer) {
        listData.add(footer);
        itemTypes.add(TYPE_FOOTER);
    }

    public void addPrivateButton() {
        // Placeholder payload keeps listData aligned with itemTypes; the switch state comes from
        // preferences.
        listData.add("");
        itemTypes.add(TYPE_PRIVATE_BUTTON);
    }

    public void addAliasItem() {
        // Placeholder payload; getView reads the alias from preferences instead.
        listData.add("");
        itemTypes.add(TYPE_MY_NAME_ITEM);
    }

    public void addPositionSharing(Favorite favorite) {
        listData.add(favorite);
        itemTypes.add(TYPE_MY_POSITION_SHARING);
    }

    public void addFriendShare(SharedFriend friend) {
        listData.add(friend);
        itemTypes.add(TYPE_FRIEND_POSITION_SHARING);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Only favorite and friend rows react; header, footer, private and alias rows fall through
        // with no action.
        final int type = itemTypes.get(position);
        switch (type) {
            case TYPE_MY_POSITION_SHARING: {
                Favorite f = (Favorite)listData.get(position);
                Log.d(FavoritesFragment.TAG, "Contact ID: " + f.getContactId());
                // Opens the same favorite screen as a contact picked from the add-friends action.
                onModifyFavoritesItemListener.onOpenFavoriteItem(f.getContactId());
                break;
            }
            case TYPE_FRIEND_POSITION_SHARING: {
                SharedFriend sf = (SharedFriend) listData.get(position);
                onSetDisplayNameListener.setDisplayName(sf.name);
                // After handing the friend's name to the activity, the fragment closes as if Back
                // were pressed.
                getActivity().onBackPressed();
                break;
            }
        }
    }
}
