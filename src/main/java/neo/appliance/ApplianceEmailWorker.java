/*
 * Applies the policy's email part to the model service and, while email is enabled and the model
 * is ready, answers the cloud's pending email tasks: one model completion each, through the
 * service's finite workflows, with the result posted back to the cloud. A task that the model
 * fails stays pending and does not hold up the tasks after it or the rest of the heartbeat.
 */
package neo.appliance;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApplianceEmailWorker implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceEmailWorker.class);
    private static final Duration TASK_TIMEOUT = Duration.ofMinutes(2);

    private final ApplianceCloud cloud;
    private final ApplianceModelService model;

    ApplianceEmailWorker(ApplianceCloud cloud, ApplianceModelService model) {
        this.cloud = cloud;
        this.model = model;
    }

    void apply(ApplianceServicePolicy policy) throws IOException, InterruptedException {
        model.configure(policy.emailEnabled(), policy.manualModelSelection(), policy.modelCommand());
        if (!policy.emailEnabled() || !model.modelReady()) {
            return;
        }
        for (ApplianceCloud.EmailTask task : cloud.emailTasks()) {
            JsonObject request = new JsonObject();
            JsonArray messages = new JsonArray();
            messages.add(message("system", task.instructions()));
            messages.add(message("user", task.message()));
            request.add("messages", messages);
            request.addProperty("max_tokens", 1024);
            String result;
            try {
                result = model.withModel(System.nanoTime() + TASK_TIMEOUT.toNanos(),
                        turns -> turns.complete(request).get("content").getAsString());
            } catch (IOException failure) {
                // The task stays with the cloud for the next round; the others go on.
                LOG.warn("Complete Appliance email task fails [task={}]", task.id(), failure);
                continue;
            }
            cloud.completeEmailTask(task.id(), result);
            LOG.info("Complete Appliance email task [task={}]", task.id());
        }
    }

    private static JsonObject message(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content);
        return message;
    }

    @Override
    public void close() {
        model.configure(false, false, null);
    }
}
