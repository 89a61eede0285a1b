/*
 * Moves a running WorkManager job into foreground execution. setForegroundAsync returns a future
 * at once and does its work on the task executor's background thread. There it reads the job's
 * state from the work database and refuses jobs that are unknown or already finished. For other
 * jobs it registers the foreground info with the processor and starts the system foreground
 * service through an intent. Any throwable raised there reaches the caller through the future
 * rather than being thrown.
 */
package app.work.updater;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;
import androidx.work.impl.foreground.ForegroundProcessor;
import androidx.work.impl.model.WorkSpecDao;

public class WorkForegroundUpdater implements androidx.work.ForegroundUpdater {
    private static final String TAG = androidx.work.Logger.tagWithPrefix("WMFgUpdater");
    final ForegroundProcessor processor;
    final WorkSpecDao workSpecDao;
    private final TaskExecutor taskExecutor;

    public WorkForegroundUpdater(
            @NonNull WorkDatabase workDatabase,
            @NonNull ForegroundProcessor foregroundProcessor,
            @NonNull TaskExecutor taskExecutor) {
        processor = foregroundProcessor;
        this.taskExecutor = taskExecutor;
        workSpecDao = workDatabase.workSpecDao();
    }

    @Override
    @NonNull
    public ListenableFuture<Void> setForegroundAsync(
            @NonNull final Context context,
            @NonNull final UUID id,
            @NonNull final androidx.work.ForegroundInfo info) {
        final SettableFuture<Void> future = SettableFuture.create();
        taskExecutor.executeOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the future was cancelled before the task runs, nothing is started; the
                    // later set(null) has no effect on a cancelled future.
                    if (!future.isCancelled()) {
                        String idString = id.toString();
                        androidx.work.WorkInfo.State status = workSpecDao.getState(idString);
                        // A null state means the database has no row for this id.
                        if (status == null || status.isFinished()) {
                            throw new IllegalStateException("Calls to setForegroundAsync() must complete"
                                    + " before a ListenableWorker"
                                    + " signals completion of work by"
                                    + " returning an instance of Result.");
                        }
                        processor.startForeground(idString, info);
                        // The processor records the info first, then the service intent carries
                        // the same id and info.
                        Intent intent = androidx.work.impl.foreground.SystemForegroundDispatcher.createStartForegroundIntent(context, idString, info);
                        context.startService(intent);
                    }

                    future.set(null);
                } catch (Throwable throwable) {
                    future.setException(throwable);
                }
            }
        });
        return future;
    }
}
