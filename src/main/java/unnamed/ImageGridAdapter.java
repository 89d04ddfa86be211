/*
 * Binds each path of the static Creat_Image_Folder.imagePaths list to one grid cell. The file is
 * loaded into the cell's image through Glide, and a mark is shown when its position is in
 * selectedItems. Taps and long presses reach the ClickListener the owner passes in, through each
 * ViewHolder. The owner decides when to call toggleSelection or clearSelection, and those calls
 * then rebind the cells that changed. getItemCount reads the static list on each call, so the grid
 * follows changes to that list only after a notify call.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mivanix.screenshotcapture.R;
import com.mivanix.screenshotcapture.views.Creat_Image_Folder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The gallery grid over Creat_Image_Folder.imagePaths: one cell per capture, in list order, with
 * the selected cells marked.
 */
public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ViewHolder> {

    private final ViewHolder.ClickListener clickListener;
    private final Context context;
    /** Selected positions, in the order they were selected. */
    private final List<Integer> selectedItems = new ArrayList<>();

    public ImageGridAdapter(ViewHolder.ClickListener clickListener, Context context) {
        this.clickListener = clickListener;
        this.context = context;
    }

    public void toggleSelection(int position) {
        // The Integer cast selects remove(Object) over remove(int index). It returns false when
        // the position was not selected, and the position is then added. For example, toggling 2
        // turns [0, 2] into [0], and turns [0] into [0, 2].
        if (!selectedItems.remove((Integer) position)) {
            selectedItems.add(position);
        }
        // Only the toggled cell is rebound, which shows or hides its mark.
        notifyItemChanged(position);
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    public List<Integer> getSelectedItems() {
        // Returns the field itself, so the caller sees later toggles and clears, and its own edits
        // change the selection.
        return selectedItems;
    }

    public void clearSelection() {
        selectedItems.clear();
        // Any cell may carry a mark, so every cell is rebound.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.image_grid_item, parent, false), clickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position indexes the static list directly, and Glide loads the file into the cell
        // asynchronously.
        Glide.with(context).load(new File(Creat_Image_Folder.imagePaths.get(position))).into(holder.image);
        // contains scans the selection list once for each bind.
        holder.selected.setVisibility(selectedItems.contains(position) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return Creat_Image_Folder.imagePaths.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        final ImageView image;
        final View selected;
        private final ClickListener listener;

        public ViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            this.listener = listener;
            image = itemView.findViewById(R.id.grid_image);
            selected = itemView.findViewById(R.id.grid_selected);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the click happens, so it matches the adapter's current
            // order rather than the order at bind time.
            listener.onItemClicked(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so no click follows it on the same gesture.
            return listener.onItemLongClicked(getAdapterPosition());
        }

        public interface ClickListener {
            void onItemClicked(int position);

            boolean onItemLongClicked(int position);
        }
    }
}
