/*
 * Shows notifications as rows with a reformatted date and the message text, reading each
 * notification from the list when its row is bound.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.and.easy.demo.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import objects.Notification;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    private List<Notification> notificationsList;
    /**
     * Used as the context for inflating rows.
     */
    private final Activity activity;

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView date, message;

        ViewHolder(View view) {
            super(view);
            date = view.findViewById(R.id.date);
            message = view.findViewById(R.id.message);
        }
    }

    public NotificationsAdapter(Activity activity, List<Notification> notificationsList) {
        this.activity = activity;
        this.notificationsList = notificationsList;
    }

    @NonNull
    @Override
    public NotificationsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(activity).inflate(R.layout.item_notification, parent, false);
        return new NotificationsAdapter.ViewHolder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull final NotificationsAdapter.ViewHolder holder, int position) {
        Notification notification = notificationsList.get(position);
        // Drops the last five characters so that the rest matches yyyy-MM-dd HH:mm:ss. getDate
        // must therefore return at least five characters.
        String fullDateStr = notification.getDate().substring(0, notification.getDate().length() - 5);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // If parsing fails, the stack trace is printed and the date view keeps whatever text it
        // already had.
        try {
            Date date = simpleDateFormat.parse(fullDateStr);
            // Writes the day without padding, the full month name in the default locale, the year
            // and the time.
            SimpleDateFormat newFormat = new SimpleDateFormat("d MMMM yyyy HH:mm:ss");
            holder.date.setText(newFormat.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The message is set whether or not the date parsed.
        holder.message.setText(notification.getMessage());
    }

    @Override
    public int getItemCount() {
        return notificationsList.size();
    }
}
