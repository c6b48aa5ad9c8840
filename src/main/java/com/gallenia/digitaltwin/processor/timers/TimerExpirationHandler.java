/*
 * Turns an expired timer entry into a JSON timer message for the digital twin that owns it, then
 * tells the cache whether to keep or drop the entry. The handler reads the timer stored under the
 * expired key and serializes its model name, key, id, timer name and type. It sends that message
 * through the outbound multiplexer, routed by a hash of the model's grid name. The timer type then
 * decides the disposition.
 */
package com.gallenia.digitaltwin.processor.timers;

import com.google.gson.Gson;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheEntryDisposition;
import com.scaleout.client.caching.CacheEntryExpirationHandler;
import com.scaleout.client.caching.CacheResponse;
import com.scaleout.client.caching.RequestStatus;
import com.scaleout.client.util.BitConverter;
import com.gallenia.digitaltwin.common.Constants;
import com.gallenia.digitaltwin.common.DigitalTwinTimer;
import com.gallenia.digitaltwin.common.OutboundMessagingMultiplexer;
import com.gallenia.digitaltwin.core.DigitalTwinTimerMessage;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * This class takes action when a DigitalTwinTimer expires and needs to be handled.
 */
public class TimerExpirationHandler implements CacheEntryExpirationHandler<String, DigitalTwinTimer> {

    /**
     * Both helpers start null and are built on the first expiration event, then reused by later
     * events.
     */
    Logger _logger = null;
    Gson _gson = null;

    @Override
    public CacheEntryDisposition handleExpirationEvent(Cache<String, DigitalTwinTimer> cache, String key) {
        try {
            //lazily create the helpers
            if (_gson == null){
                _gson = new Gson();
            }

            if (_logger == null){
                _logger = LogManager.getLogger(TimerExpirationHandler.class);
            }

            // The expired key is read back so the stored timer's fields are available; any status
            // other than ObjectRetrieved leads to removal at the else branch.
            CacheResponse<String,DigitalTwinTimer> response = cache.read(key);
            if (response.getStatus() == RequestStatus.ObjectRetrieved){
                DigitalTwinTimer timer = response.getValue();
                LinkedList<byte[]> msgList = new LinkedList<>();
                String timerAsJson = _gson.toJson(new DigitalTwinTimerMessage(timer.getModelName(), key, timer.getId(), timer.getTimerName(), timer.getTimerType()));
                msgList.add(timerAsJson.getBytes(StandardCharsets.UTF_8));

                // The message is addressed to the hash of the grid name derived from the timer's
                // model name and stamped with the current time.
                OutboundMessagingMultiplexer.send(267382767,
                        BitConverter.hashStringOneInt(Constants.getDigitalTwinGridName(timer.getModelName())),
                        timer.getModelName(), key, msgList, System.currentTimeMillis());

                // Recurring timers keep their entry via Save; one-time and unrecognised types are
                // removed.
                switch (timer.getTimerType()) {
                    case Recurring:
                        return CacheEntryDisposition.Save;
                    case OneTime:
                        return CacheEntryDisposition.Remove;
                    default:
                        _logger.info("Unknown timer type: " + timer.getTimerType().name() + ". timername: " + timer.getTimerName());
                        return CacheEntryDisposition.Remove;
                }
            }else{
                return CacheEntryDisposition.Remove;
            }
        }
        catch (Exception ex){
            // Any exception, including one from reading or sending, keeps the entry instead of
            // removing it.
            return CacheEntryDisposition.Save;
        }
    }
}
