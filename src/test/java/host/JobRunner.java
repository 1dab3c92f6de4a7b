package host;

import android.app.Application;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * The part of Android's job scheduler that Robolectric leaves out: enqueued work runs. The first
 * work of a job creates its service and starts the job; the service takes the job's work one item
 * at a time (JobParameters.dequeueWork) and, once it has taken all of it, is destroyed. Work
 * enqueued meanwhile joins the running job, as on a device. Every test and the start run with it
 * (robolectric.properties), since every player reports its plays through a job.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobRunner extends ShadowJobScheduler.ShadowJobSchedulerImpl {
  /** The running jobs' work, by job id, of the application that runs now (a test's own). */
  private static final Map<Integer, ArrayDeque<JobWorkItem>> running = new HashMap<>();
  private static Application application;

  @Override
  @Implementation
  public int enqueue(JobInfo job, JobWorkItem work) {
    final ArrayDeque<JobWorkItem> queue;
    synchronized (running) {
      if (application != RuntimeEnvironment.getApplication()) {
        application = RuntimeEnvironment.getApplication();
        running.clear();
      }
      if (running.containsKey(job.getId())) {
        running.get(job.getId()).add(work);
        return JobScheduler.RESULT_SUCCESS;
      }
      running.put(job.getId(), queue = new ArrayDeque<>());
      queue.add(work);
    }
    new Handler(Looper.getMainLooper()).post(() -> start(job, queue));
    return JobScheduler.RESULT_SUCCESS;
  }

  /** Creates the job's service on the main thread, as Android does, and starts the job. */
  private void start(JobInfo job, ArrayDeque<JobWorkItem> queue) {
    try {
      ServiceController<? extends Service> service =
          Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create();
      IJobService.Stub.asInterface(service.get().onBind(new Intent())).startJob(new JobParameters(
          callback(job.getId(), queue, service), null, job.getId(), null, null, null, 0, true, false, false, null, null, null));
    } catch (ReflectiveOperationException | RemoteException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The scheduler's side of a running job: it hands out the job's work and ends the job after the last. */
  private Binder callback(int jobId, ArrayDeque<JobWorkItem> queue, ServiceController<? extends Service> service) {
    IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(), new Class<?>[] {IJobCallback.class},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
          } else if (method.getName().equals("dequeueWork")) {
            synchronized (running) {
              JobWorkItem work = queue.poll();
              if (work == null) {
                running.remove(jobId, queue);
                new Handler(Looper.getMainLooper()).post(service::destroy);
              }
              return work;
            }
          }
          return method.getReturnType() == boolean.class ? true : null;
        });
    return new Binder() {
      @Override
      public IInterface queryLocalInterface(String descriptor) {
        return callback;
      }
    };
  }
}
