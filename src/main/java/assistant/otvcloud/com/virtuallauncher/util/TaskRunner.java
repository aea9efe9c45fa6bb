package assistant.otvcloud.com.virtuallauncher.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task's work on a new thread of the given priority and hands its result to the main
 * thread.
 */
public class TaskRunner {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Task<Params, Result> {
        Result doInBackground();

        void onPostExecute(Result result);
    }

    public static <Result> void execute(int priority, final Task<?, Result> task) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Result result = task.doInBackground();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        task.onPostExecute(result);
                    }
                });
            }
        });
        thread.setPriority(priority);
        thread.start();
    }
}
