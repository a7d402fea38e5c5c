package im.tower.plus.android;

import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.app.JobSchedulerImpl;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.support.v4.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the system's side of a JobIntentService. Robolectric's JobScheduler keeps the job
 * but drops the work, so {@link #watch} keeps the work the app enqueues for a service, and
 * {@link #run} creates that service through Robolectric's service controller, binds it and starts
 * its job with the kept work, as the job scheduler would.
 */
public final class JobQueue {
    private static final List<JobWorkItem> kept = new ArrayList<>();
    private static final List<ComponentName> keptFor = new ArrayList<>();

    /** From now on, the work the app enqueues for this service is kept for {@link #run}. */
    public static void watch(Class<? extends JobIntentService> service) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Field id = service.getDeclaredField("JOB_ID");
        id.setAccessible(true);
        Method get = JobIntentService.class.getDeclaredMethod("getWorkEnqueuer", Context.class, ComponentName.class, boolean.class, int.class);
        get.setAccessible(true);
        Object enqueuer = get.invoke(null, app, new ComponentName(app, service), true, id.getInt(null));
        Field scheduler = enqueuer.getClass().getDeclaredField("mJobScheduler");
        scheduler.setAccessible(true);
        scheduler.set(enqueuer, new Keeper());
        synchronized (kept) {
            kept.clear();
            keptFor.clear();
        }
    }

    /**
     * Takes the work kept for the service, waiting up to ten seconds for some to be enqueued, runs
     * it and returns once it is handled.
     */
    public static void run(Class<? extends JobIntentService> service) throws Exception {
        final ArrayDeque<JobWorkItem> work = new ArrayDeque<>();
        long waitEnd = System.currentTimeMillis() + 10_000;
        while (work.isEmpty() && System.currentTimeMillis() < waitEnd) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (kept) {
                for (int i = 0; i < kept.size(); i++) {
                    if (keptFor.get(i).getClassName().equals(service.getName())) {
                        work.add(kept.remove(i));
                        keptFor.remove(i--);
                    }
                }
            }
            if (work.isEmpty()) Thread.sleep(20);
        }
        assertFalse("no work enqueued for " + service.getSimpleName(), work.isEmpty());
        final AtomicBoolean drained = new AtomicBoolean();
        IJobCallback callback = new IJobCallback.Stub() {
            @Override public JobWorkItem dequeueWork(int jobId) {
                synchronized (work) {
                    JobWorkItem next = work.poll();
                    if (next == null) drained.set(true);
                    return next;
                }
            }
            @Override public boolean completeWork(int jobId, int workId) { return true; }
            @Override public void jobFinished(int jobId, boolean reschedule) { drained.set(true); }
            @Override public void acknowledgeStartMessage(int jobId, boolean ongoing) {}
            @Override public void acknowledgeStopMessage(int jobId, boolean reschedule) {}
            @Override public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long bytes) {}
            @Override public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long bytes) {}
            @Override public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long down, long up) {}
            @Override public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long down, long up) {}
            @Override public void setNotification(int jobId, int id, Notification n, int policy) {}
        };
        ServiceController<? extends JobIntentService> controller = Robolectric.buildService(service).create();
        IJobService job = IJobService.Stub.asInterface(controller.get().onBind(new Intent()));
        job.startJob(new JobParameters(callback.asBinder(), null, 1, new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null));
        long end = System.currentTimeMillis() + 10_000;
        while (!drained.get()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("job did not finish");
            Thread.sleep(20);
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }

    /** The app's JobScheduler as the work enqueuer sees it: the work is kept, the job goes on to Robolectric's. */
    private static final class Keeper extends JobSchedulerImpl {
        Keeper() {
            super(RuntimeEnvironment.getApplication(), null);
        }

        @Override public int enqueue(JobInfo job, JobWorkItem work) {
            synchronized (kept) {
                kept.add(work);
                keptFor.add(job.getService());
            }
            return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).enqueue(job, work);
        }
    }
}
