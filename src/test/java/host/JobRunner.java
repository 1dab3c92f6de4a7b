package host;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * The part of Android's job scheduler that Robolectric leaves out: enqueued work runs. The first
 * work of a job creates its service and starts the job; the service takes the job's work one item
 * at a time (JobParameters.dequeueWork) and, once it has taken all of it, is destroyed. Work
 * enqueued meanwhile joins the running job, as on a device.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobRunner extends ShadowJobScheduler.ShadowJobSchedulerImpl {
  private final Map<Integer, ArrayDeque<JobWorkItem>> running = new HashMap<>();

  @Override
  @Implementation
  public int enqueue(JobInfo job, JobWorkItem work) {
    synchronized (running) {
      if (running.containsKey(job.getId())) {
        running.get(job.getId()).add(work);
        return JobScheduler.RESULT_SUCCESS;
      }
      running.put(job.getId(), new ArrayDeque<>());
      running.get(job.getId()).add(work);
    }
    try {
      ServiceController<? extends Service> service =
          Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create();
      IJobService.Stub.asInterface(service.get().onBind(new Intent())).startJob(new JobParameters(
          callback(job.getId(), service), null, job.getId(), null, null, null, 0, true, false, false, null, null, null));
    } catch (ReflectiveOperationException | RemoteException e) {
      throw new IllegalStateException(e);
    }
    return JobScheduler.RESULT_SUCCESS;
  }

  /** The scheduler's side of a running job: it hands out the job's work and ends the job after the last. */
  private Binder callback(int jobId, ServiceController<? extends Service> service) {
    IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(), new Class<?>[] {IJobCallback.class},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
          } else if (method.getName().equals("dequeueWork")) {
            synchronized (running) {
              JobWorkItem work = running.get(jobId).poll();
              if (work == null) {
                running.remove(jobId);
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
