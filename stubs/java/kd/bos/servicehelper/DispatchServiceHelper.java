package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.mmc.mrp.service.RunCPSService;
import kd.mpscmm.msbd.service.QuotaService;

/**
 * Stand-in for the host platform's service dispatcher: calls the stand-in service registered
 * under the cloud, app and service name, by method name and argument count.
 */
public final class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = Map.of(
        "mmc/mrp/IRunCPSService", new RunCPSService(),
        "mpscmm/msbd/msbdQuotaService", new QuotaService());

    private DispatchServiceHelper() {
    }

    /**
     * @param cloudId cloud of the app
     * @param appId app serving the call
     * @param serviceName service name
     * @param methodName method called
     * @param params its arguments
     * @return its result
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalArgumentException("no service " + cloudId + "/" + appId + "/" + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(serviceName + " has no method " + methodName);
    }
}
