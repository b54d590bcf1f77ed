/*
 * Binds conversion tasks to RecyclerView rows that show each output file's name, a success or fail
 * icon and, on success, file details. The adapter keeps the list reference it was given, so the
 * caller's later changes to that list show up after the RecyclerView is notified.
 * onCreateViewHolder inflates a row and looks up its views once, and onBindViewHolder hands the
 * position to TaskViewHolder.bind, which reads the task from the shared list. Open and share taps
 * go through ClickListener to the TaskActionListener, and the retry button is hidden when each row
 * is created.
 */
package app.evnomex.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import res.ColorIds;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import java.io.File;
import java.util.List;

import androidx.core.content.ContextCompat;
import model.ConvertTask;
import common.BaseClickListener;
import utils.FileUtils;
import files.FileExtensions;

public class ConvertRecyclerAdapter extends RecyclerView.Adapter<ConvertRecyclerAdapter.TaskViewHolder> {

    private List<ConvertTask> tasks;
    private TaskActionListener listener;

    public ConvertRecyclerAdapter(List<ConvertTask> tasks) {
        // Stores the caller's list without copying it, so getItemCount and bind read that same
        // list.
        this.tasks = tasks;
    }

    @Override
    public int getItemCount() {
        // Calls size on the stored list, so the list passed to the constructor must not be null
        // here, even though bind checks for null.
        return this.tasks.size();
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(LayoutIds.itemLayout, parent, false);
        return new TaskViewHolder(view);
    }

    public void setListener(TaskActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(TaskViewHolder holder, int position) {
        holder.bind(position);
    }

    /**
     * Sends the tap to the listener method chosen by the view id: the view with id cancelButton
     * shares and openButton opens. The listener is read at tap time, and a tap does nothing while
     * it is null.
     */
    private class ClickListener extends BaseClickListener {

        private ConvertTask task;

        private ClickListener(ConvertTask task) {
            this.task = task;
        }

        @Override
        public void onViewClick(View v) {
            int id = v.getId();
            if (id == ViewIds.cancelButton) {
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

    class TaskViewHolder extends RecyclerView.ViewHolder {

        TextView fileNameText;
        TextView infoText;
        FrameLayout openArea;
        FrameLayout openButton;
        FrameLayout shareButton;
        ImageView statusIcon;
        FrameLayout errorArea;
        TextView errorText;

        TaskViewHolder(View view) {
            super(view);
            fileNameText = view.findViewById(ViewIds.fileName);
            infoText = view.findViewById(ViewIds.info);
            openArea = view.findViewById(ViewIds.openArea);
            // The view with id cancelButton is the Share button.
            shareButton = view.findViewById(ViewIds.cancelButton);
            openButton = view.findViewById(ViewIds.openButton);
            statusIcon = view.findViewById(ViewIds.statusIcon);
            errorArea = view.findViewById(ViewIds.errorArea);
            errorText = view.findViewById(ViewIds.errorText);

            // 隐藏重试按钮
            FrameLayout retryButton = view.findViewById(ViewIds.retryButton);
            // Hidden once per row here, and bind never shows it, so rows from this adapter never
            // offer retry.
            retryButton.setVisibility(View.GONE);

            view.setBackgroundColor(ContextCompat.getColor(view.getContext(), ColorIds.taskBackground));
            // The icon is looked up inside the share button so the tint goes to that button's own
            // icon.
            ImageView shareIcon = shareButton.findViewById(ViewIds.buttonIcon);
            shareIcon.setColorFilter(ContextCompat.getColor(view.getContext(), ColorIds.iconTint));
            ImageView openIcon = openButton.findViewById(ViewIds.openIcon);
            openIcon.setColorFilter(ContextCompat.getColor(view.getContext(), ColorIds.iconTint));

            // 重试图标颜色
            ImageView retryIcon = view.findViewById(ViewIds.retryIcon);
            retryIcon.setColorFilter(ContextCompat.getColor(view.getContext(), ColorIds.iconTint));

            fileNameText.setTextColor(ContextCompat.getColor(view.getContext(), ColorIds.titleColor));
        }

        private void bind(int position) {
            // Returns without binding for a null list or a position outside it, leaving the row's
            // earlier content in place.
            if (tasks == null || position < 0 || position >= tasks.size()) {
                return;
            }
            ConvertTask task = tasks.get(position);
            boolean success = task.status == ConvertTask.TaskStatus.SUCCESS;

            // The name shown comes from the output path, not from the task's title.
            String fileName = FileExtensions.getFileName(task.outputPath);
            fileNameText.setText(fileName);

            // Resets the error area, error text and info text first, so a reused row does not keep
            // another task's error or details.
            errorArea.setVisibility(View.GONE);
            errorText.setText(null);
            infoText.setVisibility(View.GONE);

            if (success) {
                File targetFile = new File(task.outputPath);
                // A successful task whose output file no longer exists shows the not-found error
                // and hides the open area, but its icon and file info are still shown below.
                if (!targetFile.exists()) {
                    errorArea.setVisibility(View.VISIBLE);
                    openArea.setVisibility(View.GONE);
                    // The resource id overload of setText loads the string from resources.
                    errorText.setText(StringIds.fileNotFound);
                } else {
                    openArea.setVisibility(View.VISIBLE);
                }
                statusIcon.setImageResource(DrawableIds.successIcon);

                // 显示文件信息
                String fileInfo = FileUtils.getFileInfo(itemView.getContext(), task.outputPath);
                infoText.setText(fileInfo);
                infoText.setVisibility(View.VISIBLE);
            } else {
                // Of the non-success statuses, only the no-space error shows the error area; every
                // other one shows just the fail icon with the open area hidden.
                if (task.status == ConvertTask.TaskStatus.NO_LEFT_SPACE_ERROR) {
                    errorText.setTextColor(ContextCompat.getColor(itemView.getContext(), ColorIds.taskErrorColor));
                    errorText.setText(StringIds.noSpaceLeft);
                    errorArea.setVisibility(View.VISIBLE);
                }
                statusIcon.setImageResource(DrawableIds.failIcon);
                openArea.setVisibility(View.GONE);
            }

            // Listeners are attached again on every bind so that a reused row acts on its current
            // task.
            openButton.setOnClickListener(new ClickListener(task));
            shareButton.setOnClickListener(new ClickListener(task));
        }
    }

    public interface TaskActionListener {
        void onOpen(ConvertTask task);
        void onShare(ConvertTask task);
    }
}
