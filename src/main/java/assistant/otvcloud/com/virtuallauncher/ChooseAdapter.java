/*
 * Binds a list of PackageInfoBean to rows of app name and checkbox. The owner sets the list and a
 * click listener, and each bind copies that bean's checked and focuse flags into the row. The list
 * is held by reference, so the owner's later edits show only once the RecyclerView is told to
 * redraw.
 */
package assistant.otvcloud.com.virtuallauncher;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import assistant.otvcloud.com.virtuallauncher.bean.PackageInfoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The launch targets of GuideActivity's chooser. An item shows the app name and whether it is
 * checked; the item flagged focuse takes the D-pad focus, and a click reports the position.
 */
public class ChooseAdapter extends RecyclerView.Adapter<ChooseAdapter.ViewHolder> {
    private Context context;
    /**
     * Starts empty so getItemCount returns 0 before setPackageInfos is called.
     */
    private List<PackageInfoBean> packageInfos = new ArrayList<>();
    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public ChooseAdapter(Context context) {
        this.context = context;
    }

    public void setPackageInfos(List<PackageInfoBean> packageInfos) {
        // Keeps the caller's list itself rather than a copy, and a null list makes getItemCount
        // throw.
        this.packageInfos = packageInfos;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_choose, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        PackageInfoBean bean = packageInfos.get(position);
        holder.appName.setText(bean.getAppName());
        holder.checked.setChecked(bean.isChecked());
        // Only requests focus; a bean whose flag is false leaves focus where it is.
        if (bean.isFocuse()) {
            holder.itemView.requestFocus();
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position is read from the holder when the click happens, because the
                    // position passed to onBindViewHolder goes stale once rows move; it can be
                    // RecyclerView.NO_POSITION (-1) while the adapter is updating.
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return packageInfos.size();
    }

    /**
     * Looks up the row's views once when the row is created, so binding does no findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView appName;
        CheckBox checked;

        ViewHolder(View itemView) {
            super(itemView);
            appName = itemView.findViewById(R.id.tvAppName);
            checked = itemView.findViewById(R.id.cbChecked);
        }
    }
}
