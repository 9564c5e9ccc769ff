/*
 * Turns a JSON array of job objects into a mixed list of StatementJob and MailJob, picking each
 * element's class from the members it carries; Gson calls it whenever a List<AbstractJob> is read.
 */
package de.bririvan.hsc_gateway.bo.hscgateway_rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import de.bririvan.hsc_gateway.vo.license.AbstractJob;
import de.bririvan.hsc_gateway.vo.license.AbstractJob.Status;
import de.bririvan.hsc_gateway.vo.license.MailJob;
import de.bririvan.hsc_gateway.vo.license.StatementJob;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class JobListDeserializer implements JsonDeserializer<List<AbstractJob>> {

    private static final String MEMBER_JOB_ID = "jobId";

    private static final String MEMBER_STATEMENT = "sqlStatement";
    private static final String MEMBER_FORCE = "force";

    private static final String MEMBER_SUBJECT = "subject";
    private static final String MEMBER_MESSAGE = "message";

    @Override
    public List<AbstractJob> deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {

        // Input that is not an array throws IllegalStateException instead of giving an empty list.
        JsonArray jsonArray = je.getAsJsonArray();
        List<AbstractJob> jobs = new ArrayList<>();

        for (JsonElement element : jsonArray) {
            JsonObject jobObject = element.getAsJsonObject();
            // A missing jobId becomes "-1".
            String jobId = jobObject.has(MEMBER_JOB_ID) ? jobObject.get(MEMBER_JOB_ID).getAsString() : "-1";

            // sqlStatement wins when an element also has mail members; elements matching neither
            // shape are dropped without notice.
            if (jobObject.has(MEMBER_STATEMENT)) { // is StatementJob
                String statement = jobObject.get(MEMBER_STATEMENT).getAsString();
                // Only an explicit true marks the job FORCED; an absent or false flag gives NEW.
                boolean forced = jobObject.has(MEMBER_FORCE) && jobObject.get(MEMBER_FORCE).getAsBoolean();
                Status status = forced ? Status.FORCED : Status.NEW;
                jobs.add(new StatementJob(status, jobId, statement));
            } else if (jobObject.has(MEMBER_SUBJECT) && jobObject.has(MEMBER_MESSAGE)) { // is MailJob
                String subject = jobObject.get(MEMBER_SUBJECT).getAsString();
                String message = jobObject.get(MEMBER_MESSAGE).getAsString();
                jobs.add(new MailJob(subject, message, jobId, Status.NEW));
            }
        }

        return jobs;
    }

}
