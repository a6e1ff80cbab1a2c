// Stand-in: replaces the Android MQTT service client (not served by any registry) for this build; see README.
package info.mqtt.android.service;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * A stand-in for the Android MQTT service client. It hands the work to the async client of
 * org.eclipse.paho.client.mqttv3 (MqttAsyncClient, in-memory persistence) in this process, with
 * only the members the app calls. Callbacks run directly on that client's threads, not on the main
 * thread, since none of the app's callbacks needs the main looper.
 */
public class MqttAndroidClient
{
    protected final MqttAsyncClient client;

    /** Cleared by unregisterResources; the connect token's callback is dropped after that. */
    protected volatile boolean registered = true;

    public MqttAndroidClient (final Context context, final String serverURI, final String clientId)
        throws MqttException
    {
        client = new MqttAsyncClient (serverURI, clientId, new MemoryPersistence());
    }

    public IMqttToken connect (final MqttConnectOptions options)
        throws MqttException
    {
        final ConnectToken token = new ConnectToken();
        client.connect (options, null, token);
        return token;
    }

    public void setCallback (final MqttCallback callback)
    {
        client.setCallback (callback);
    }

    public IMqttDeliveryToken publish (final String topic, final MqttMessage message)
        throws MqttException
    {
        return client.publish (topic, message);
    }

    public IMqttToken subscribe (
        final String topic, final int qos, final Object userContext,
        final IMqttActionListener callback, final IMqttMessageListener messageListener)
        throws MqttException
    {
        return client.subscribe (topic, qos, userContext, callback, messageListener);
    }

    public IMqttToken unsubscribe (final String topic)
        throws MqttException
    {
        return client.unsubscribe (topic);
    }

    public IMqttToken disconnect()
        throws MqttException
    {
        return client.disconnect();
    }

    public void unregisterResources()
    {
        registered = false;
        client.setCallback (null);
    }

    /**
     * Closes the client. A connected client is closed once a disconnect started here has finished
     * in the background (closing it at once would leave the connection open). A client still
     * connecting can't be closed: this throws, as the underlying client does.
     */
    public void close()
        throws MqttException
    {
        if (!client.isConnected())
        {
            client.close();
            return;
        }

        client.disconnect (0, null, new IMqttActionListener()
        {
            @Override
            public void onSuccess (final IMqttToken asyncActionToken)
            {
                closeDisconnected();
            }

            @Override
            public void onFailure (final IMqttToken asyncActionToken, final Throwable exception)
            {
                closeDisconnected();
            }
        });
    }

    protected void closeDisconnected()
    {
        try
        {
            client.close();
        }
        catch (MqttException ignored)
        {
        }
    }

    /**
     * The token connect gives. The caller sets its action callback after connect has returned, so
     * the callback is called once the connect has finished, whether it is set before or after.
     */
    protected class ConnectToken
        extends MqttToken
        implements IMqttActionListener
    {
        private IMqttActionListener listener;
        private boolean done = false;
        private Throwable failure;

        @Override
        public void setActionCallback (final IMqttActionListener listener)
        {
            synchronized (this)
            {
                this.listener = listener;
                if (!done)
                    return;
            }
            fire (listener);
        }

        @Override
        public void onSuccess (final IMqttToken asyncActionToken)
        {
            complete (null);
        }

        @Override
        public void onFailure (final IMqttToken asyncActionToken, final Throwable exception)
        {
            complete (exception);
        }

        private void complete (final Throwable exception)
        {
            final IMqttActionListener current;
            synchronized (this)
            {
                done = true;
                failure = exception;
                current = listener;
            }
            if (current != null)
                fire (current);
        }

        // Called outside the lock: the caller's callback takes the caller's own lock.
        private void fire (final IMqttActionListener target)
        {
            if (!registered)
                return;
            if (failure == null)
                target.onSuccess (this);
            else
                target.onFailure (this, failure);
        }
    }
}
