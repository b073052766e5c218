/*
 * Lists the user's messages in a RecyclerView. onCreate reads the username and password from the
 * arguments and builds an adapter over an empty list, so the adapter outlives view recreation.
 * onViewCreated attaches that adapter, wires the back button, and starts DownloadUserMessages with
 * the store id and credentials. The list view is passed along to the download, so the download can
 * fill it.
 */
package fragments;

import adapters.NotificationsAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.and.easy.demo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import objects.Notification;

import requests.DownloadUserMessages;

public class NotificationsFragment extends Fragment{

    private RecyclerView notificationsListView;
    private NotificationsAdapter adapter;
    private List<Notification> notificationsList;
    private String username, password;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both credentials stay null and are still sent to the download.
        if (getArguments() != null) {
            username = getArguments().getString("username");
            password =getArguments().getString("password");
        }
        notificationsList = new ArrayList<>();
        adapter = new NotificationsAdapter(getActivity(),notificationsList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Found through the activity rather than the fragment's own view.
        notificationsListView =  getActivity().findViewById(R.id.notificationsList);
        notificationsListView.setAdapter(adapter);
        notificationsListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ImageView mUpBar = Objects.requireNonNull(getActivity()).findViewById(R.id.backToSettings);
        mUpBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Arguments in order: request type "user_messages", the store id resource, username,
        // password and an empty final value.
        new DownloadUserMessages(getActivity(),notificationsListView).execute("user_messages",getString(R.string.store_id),username,password,"");
    }

}
