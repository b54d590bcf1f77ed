/*
 * Supplies rows for an adapter view from a private copy of conversion tasks, each row showing a
 * task's title, status icon and the controls that fit its status. The list is replaced, extended
 * or updated in place through setTasks, appendTasks and updateTask, and each of these calls
 * notifyDataSetChanged so the view rebinds. getView reuses a row's ItemViewHolder when one is
 * tagged on it and binds the task at that position. Button taps go through ButtonClickListener to
 * the ItemActionListener set by setListener, and nothing happens while no listener is set. Every
 * list read or write except getCount holds the lock object.
 */
package app.evnomex.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import res.ColorIds;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import java.util.ArrayList;
import java.util.List;

import logging.AppLog;
import androidx.core.content.ContextCompat;
import model.ConvertTask;
import common.BaseClickListener;
import utils.FileUtils;

public class ConvertListAdapter extends BaseAdapter {

    /**
     * Guards the tasks field, both the swap to a new list and changes to its elements, so a reader
     * and a writer in synchronized blocks never overlap.
     */
    private final Object lock = new Object();
    private LayoutInflater inflater;
    private List<ConvertTask> tasks;
    private ItemActionListener listener;

    public ConvertListAdapter(Context context, List<ConvertTask> tasks) {
        this.inflater = LayoutInflater.from(context);
        // Copies the given list so that later changes to the caller's list do not change what the
        // adapter shows. A null list becomes an empty list, so tasks is never null here.
        this.tasks = tasks == null ? new ArrayList<>() : new ArrayList<>(tasks);
    }

    public void setTasks(List<ConvertTask> tasks) {
        synchronized (lock) {
            // A null argument clears the current list instead of storing null, so getCount and the
            // loops can always call methods on tasks.
            if (tasks == null) {
                this.tasks.clear();
            } else {
                this.tasks = new ArrayList<>(tasks);
            }
            notifyDataSetChanged();
        }
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the changing fields of updatedTask onto the stored task with the same processId, so
     * the stored object stays the one held by the list. TextUtils.equals treats two null ids as
     * equal. Only the first match is changed because of the break, and the view is notified even
     * when no task matches.
     */
    public void updateTask(ConvertTask updatedTask) {
        synchronized (lock) {
            if (updatedTask == null) {
                return;
            }
            for (ConvertTask task : tasks) {
                if (task != null && TextUtils.equals(task.processId, updatedTask.processId)) {
                    AppLog.log("EvnoMexActivity", "updateProgress updated.id = " + updatedTask.processId);
                    task.duration = updatedTask.duration;
                    task.position = updatedTask.position;
                    task.status = updatedTask.status;
                    task.outputPath = updatedTask.outputPath;
                    task.title = updatedTask.title;
                    task.message = updatedTask.message;
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public long getItemId(int position) {
        synchronized (lock) {
            // Positions outside the list return -1; any valid position is its own id, so ids
            // follow the position and not the task.
            if (position < 0 || position >= tasks.size()) {
                return -1L;
            }
            return position;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        // A null convertView means no row is available for reuse, so a new one is inflated and its
        // holder is stored as the tag. A reused row gets its holder back from that tag, which
        // avoids new findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.itemLayout, parent, false);
            holder = new ItemViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        // getItem returns null for a position outside the list, and bind then leaves the row as it
        // was.
        ConvertTask task = getItem(position);
        holder.bind(task);

        return convertView;
    }

    @Override
    public ConvertTask getItem(int position) {
        synchronized (lock) {
            // Same bounds check as getItemId, but yields null instead of an index.
            if (position < 0 || position >= tasks.size()) {
                return null;
            }
            return tasks.get(position);
        }
    }

    /**
     * Returns the first task in list order whose status is RUNNING, or null if none is, including
     * when the list is empty.
     */
    public ConvertTask findRunningTask() {
        synchronized (lock) {
            for (ConvertTask task : tasks) {
                if (task != null && task.status == ConvertTask.TaskStatus.RUNNING) {
                    return task;
                }
            }
        }
        return null;
    }

    public void appendTasks(List<ConvertTask> newTasks) {
        synchronized (lock) {
            if (newTasks == null) {
                return;
            }
            // Adds to the adapter's own copy, so the caller's list is not changed; null entries
            // are kept and are skipped by bind and the search loops.
            this.tasks.addAll(newTasks);
            notifyDataSetChanged();
        }
    }

    public interface ItemActionListener {
        void onCancel(ConvertTask task);
        void onShare(ConvertTask task);
        void onOpen(ConvertTask task);
    }

    /**
     * Holds the task of the row it was made for and sends a tap to the listener method chosen by
     * the tapped view's id. The listener is read when the tap happens, so a listener set after
     * binding still gets the tap.
     */
    private class ButtonClickListener extends BaseClickListener {

        private ConvertTask task;

        private ButtonClickListener(ConvertTask task) {
            this.task = task;
        }

        @Override
        public void onViewClick(View v) {
            int id = v.getId();
            if (id == ViewIds.retryButton) {
                if (listener != null) {
                    listener.onCancel(task);
                }
            } else if (id == ViewIds.cancelButton) {
                if (listener != null) {
                    listener.onShare(task);
                }
            } else if (id == ViewIds.openButton) {
                if (listener != null) {
                    listener.onOpen(task);
                }
            }
        }
    }

    private class ItemViewHolder {
        private View itemView;
        private AppCompatTextView titleText;
        private AppCompatTextView sizeText;
        private AppCompatTextView errorText;
        private FrameLayout openArea;
        private LinearLayout progressArea;
        private FrameLayout cancelButton;
        private FrameLayout shareButton;
        private FrameLayout openButton;
        private AppCompatImageView statusIcon;

        /**
         * Looks up the row's views once and applies the fixed colours. With a null view it returns
         * early, leaving every field null, and bind then does nothing.
         */
        ItemViewHolder(View itemView) {
            if (itemView == null) {
                return;
            }
            this.itemView = itemView;
            titleText = itemView.findViewById(ViewIds.fileName);
            sizeText = itemView.findViewById(ViewIds.info);
            errorText = itemView.findViewById(ViewIds.errorText);
            openArea = itemView.findViewById(ViewIds.openArea);
            progressArea = itemView.findViewById(ViewIds.progressArea);

            // The view with id retryButton is the Cancel button and the one with id cancelButton
            // is the Share button.
            cancelButton = itemView.findViewById(ViewIds.retryButton);
            shareButton = itemView.findViewById(ViewIds.cancelButton);
            openButton = itemView.findViewById(ViewIds.openButton);
            statusIcon = itemView.findViewById(ViewIds.statusIcon);
            this.itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), ColorIds.itemBackground));
            // Each button icon is looked up inside its own button rather than in the whole row, so
            // the lookup finds the icon of that button.
            ImageView shareIcon = shareButton.findViewById(ViewIds.buttonIcon);
            shareIcon.setColorFilter(ContextCompat.getColor(itemView.getContext(), ColorIds.itemIconTint));
            ImageView openIcon = openButton.findViewById(ViewIds.openIcon);
            openIcon.setColorFilter(ContextCompat.getColor(itemView.getContext(), ColorIds.itemIconTint));
            ImageView retryIcon = cancelButton.findViewById(ViewIds.retryIcon);
            retryIcon.setColorFilter(ContextCompat.getColor(itemView.getContext(), ColorIds.itemIconTint));
            titleText.setTextColor(ContextCompat.getColor(itemView.getContext(), ColorIds.itemTitleColor));
        }

        void bind(ConvertTask task) {
            if (task == null || itemView == null) {
                return;
            }
            // New listeners are attached on every bind because a reused row could otherwise still
            // point at the task it showed before.
            openButton.setOnClickListener(new ButtonClickListener(task));
            shareButton.setOnClickListener(new ButtonClickListener(task));
            cancelButton.setOnClickListener(new ButtonClickListener(task));
            // Re-enabled on every bind because the RUNNING case disables the button at 100%, and a
            // reused row would otherwise keep it disabled for another task.
            cancelButton.setEnabled(true);
            Context context = itemView.getContext();
            titleText.setText(task.title);
            ConvertTask.TaskStatus status = task.status;

            // Clears the error text and hides the size text before the switch, so a reused row
            // shows neither unless the status sets them again.
            errorText.setText(null);
            sizeText.setVisibility(View.GONE);
            switch (status) {
                case PENDING: {
                    statusIcon.setImageResource(DrawableIds.pendingIcon);

                    errorText.setVisibility(View.INVISIBLE);
                    openArea.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    progressArea.setVisibility(View.GONE);
                    break;
                }
                case RUNNING: {
                    // Progress is position over duration as a whole percent, truncated by the int
                    // cast. For example, position 45 and duration 90 give 0.5 * 100 = 50. A
                    // duration of 0 or less gives 0, which avoids dividing by zero.
                    int percent = task.duration > 0 ? (int) ((float) task.position / task.duration * 100.0F) : 0;
                    // At 100% the cancel button is disabled.
                    if (percent >= 100) {
                        cancelButton.setEnabled(false);
                    } else {
                        cancelButton.setEnabled(true);
                    }
                    statusIcon.setImageResource(DrawableIds.runningIcon);

                    errorText.setVisibility(View.INVISIBLE);
                    openArea.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    progressArea.setVisibility(View.GONE);
                    break;
                }
                case SUCCESS: {
                    statusIcon.setImageResource(DrawableIds.successIcon);

                    errorText.setText(null);
                    errorText.setVisibility(View.INVISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    progressArea.setVisibility(View.VISIBLE);
                    openArea.setVisibility(View.VISIBLE);

                    // 显示文件信息
                    String fileInfo = FileUtils.getFileInfo(context, task.outputPath);
                    sizeText.setText(fileInfo);
                    sizeText.setVisibility(View.VISIBLE);
                    break;
                }
                case FAIL: {
                    statusIcon.setImageResource(DrawableIds.failIcon);
                    errorText.setText(context.getString(StringIds.failed));

                    openArea.setVisibility(View.GONE);
                    errorText.setVisibility(View.INVISIBLE);
                    break;
                }
                case CANCEL: {
                    statusIcon.setImageResource(DrawableIds.failIcon);
                    errorText.setText(context.getString(StringIds.cancelled));

                    openArea.setVisibility(View.GONE);
                    errorText.setVisibility(View.INVISIBLE);
                    break;
                }
                case NO_LEFT_SPACE_ERROR: {
                    statusIcon.setImageResource(DrawableIds.failIcon);

                    String message = context.getString(StringIds.noSpaceLeft);
                    errorText.setText(message);
                    // Only this case sets the error text colour, so a row that is reused keeps
                    // this colour for any later error text.
                    errorText.setTextColor(ContextCompat.getColor(context, ColorIds.errorColor));

                    openArea.setVisibility(View.GONE);
                    errorText.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }
}
