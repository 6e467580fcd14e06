/*
 * Job entry point that runs one MessageNotifications.poll on a separate thread with the stored
 * session. With no session or no notification owner, it cancels the job work and reports nothing
 * pending. onStopJob sets the poll's cancel flag, which also suppresses jobFinished, and asks for
 * a reschedule only while a session is still stored.
 */
package cn.ixralio.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background job that polls for new messages while a session and notification owner exist.
 */
public final class MessageNotificationJob extends JobService {
    /**
     * Cancel flag of the most recent poll, replaced on each start. onStopJob sets it to true.
     */
    private AtomicBoolean cancellation;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        SessionStore sessions = new SessionStore(this);
        String session = sessions.load();
        if (session.isEmpty()
                || MessageNotifications.owner(this).isEmpty()) {
            MessageNotifications.cancel(this);
            // Returning false tells the system no work is continuing, so jobFinished is not
            // called.
            return false;
        }
        AtomicBoolean pass = new AtomicBoolean();
        cancellation = pass;
        new Thread(() -> {
            boolean reschedule = false;
            try {
                MessageNotifications.poll(this, session, pass::get);
            } catch (Exception error) {
                boolean unauthorized = error instanceof Api.Failure
                        && ((Api.Failure) error).status == 401;
                // Errors other than 401 request a retry through jobFinished; a 401 does not.
                if (!unauthorized) {
                    reschedule = true;
                }
                // A rejected session that is still the stored one ends notifications.
                if (unauthorized && !pass.get()
                        && session.equals(new SessionStore(this).load())) {
                    MessageNotifications.logout(this);
                }
            }
            boolean retry = reschedule;
            new Handler(Looper.getMainLooper()).post(() -> {
                // A cancelled pass skips jobFinished, because onStopJob has already answered the
                // system.
                if (!pass.get()) {
                    jobFinished(parameters, retry);
                }
            });
        }, "ixralio-message-job").start();
        // Returning true means the work continues on the thread, which must end with jobFinished
        // unless the job is stopped.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        AtomicBoolean pass = cancellation;
        if (pass != null) {
            pass.set(true);
        }
        return !new SessionStore(this).load().isEmpty();
    }
}
