/*
 * Keeps one MQTT connection for a given topic: start acquires a WiFi lock and, on a single worker
 * thread, connects and starts a two-second ping timer; stop marks the client stopped and, on the
 * same thread, disconnects, releases the lock and cancels the timer. Every connect, subscribe or
 * connection-loss failure goes through reconnectMqtt, which disconnects and queues a new connect
 * after 5 s. Received messages go to messagesConsumer as text, and publishMessage and sendPing
 * send only while connected is set. Methods are synchronized on the client because the worker, the
 * ping timer and MQTT callbacks reach the shared fields from different threads.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.client;

import android.app.Service;
import android.net.wifi.WifiManager;
import android.util.Log;

import info.mqtt.android.service.MqttAndroidClient;

import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Publishes strings to one MQTT topic and passes messages received on it to a consumer. After any
 * failure it retries every 5 s until stopped, and it holds a WiFi lock while started.
 */
public class MqttClient
{
    /**
     * Supplies the application context for the MQTT client and the WiFi system service.
     */
    protected final Service service;
    protected String mqttUrl;
    protected WifiManager.WifiLock wifiLock = null;
    /**
     * Set only in the connect success callback and cleared first in disconnectMqtt; publishes and
     * pings are skipped while it is false.
     */
    private boolean connected = false;
    private boolean hasBeenConnected = false;
    /**
     * volatile because the retry task reads it on the worker thread without taking the lock.
     */
    private volatile boolean stopped = false;
    protected MqttAndroidClient mqttClient;
    protected String mqTopicId;
    protected String mqPingTopicId;
    protected String mqClientId;
    /**
     * One thread, so connects, retry waits and stop teardown run strictly in submission order; a
     * stop queued during a 5 s retry wait runs after it, and the stopped flag keeps that retry
     * from connecting.
     */
    protected ExecutorService connectThreadPool;
    protected Timer pingTimer;
    protected String tag = "MqttClientRemote";
    protected String userName;
    protected char[] password;

    protected Consumer<String> messagesConsumer;

    public MqttClient (final Service service, final String url)
    {
        this.service = service;
        this.mqttUrl = url;

        connectThreadPool = Executors.newFixedThreadPool (1);
    }

    public synchronized void start (final String topic)
    {
        mqTopicId = topic;
        stopped = false;

        // The ping topic is the topic's parent plus /ping: "a/b/cmd" gives "a/b/ping", while "cmd"
        // or "/cmd" (slash at index 0) gives just "ping".
        int lastSlash = topic.lastIndexOf ('/');
        if (lastSlash > 0)
            mqPingTopicId = topic.substring (0, lastSlash) + "/ping";
        else
            mqPingTopicId = "ping";

        acquireWifiLock();

        connectThreadPool.submit(() -> {
            connectToMqtt();
            // Pings start after 2 s and repeat every 2 s, on a timer of this start that stop
            // cancels. connectToMqtt only starts an asynchronous connect, so early pings are
            // skipped until connected is set.
            pingTimer = new Timer();
            pingTimer.schedule(new PingTask(), 2000, 2000);
        });
    }

    public synchronized void stop()
    {
        // Retries and failure callbacks that come later reconnect no more.
        stopped = true;

        connectThreadPool.submit(() -> {
            disconnectMqtt();
            releaseWifiLock();
            pingTimer.cancel();
        });
    }

    public synchronized void publishMessage (final String value)
    {
        if (!connected)
        {
            Log.w (tag, "Failed to send message to players: no connections to MQTT");
        }
        else
        {
            try
            {
                Log.d (tag, "Sending message: " + value + " -> " + mqTopicId);
                // Sent as UTF-8 bytes with QoS 0 and not retained, so a message is delivered at
                // most once and only to subscribers present at that moment.
                final MqttMessage message = new MqttMessage (value.getBytes (StandardCharsets.UTF_8));
                message.setRetained (false);
                message.setQos (0);
                // Errors are only logged; a failed publish triggers no reconnect.
                mqttClient.publish (mqTopicId, message);
            }
            catch (Throwable e)
            {
                Log.e (tag, "Failed to send message to players: " + e.getMessage(), e);
            }
        }
    }

    public synchronized void sendPing()
    {
        if (!connected)
        {
            return;
        }
        else
        {
            try
            {
                Log.d (tag, "Sending ping: -> " + mqPingTopicId);
                // The payload is a small JSON object carrying this connection's client id, which
                // changes on every connect.
                final MqttMessage message = new MqttMessage (("{ \"mqClientId\": \"" + mqClientId + "\" }").getBytes (StandardCharsets.UTF_8));
                message.setRetained (false);
                message.setQos (0);
                mqttClient.publish (mqPingTopicId, message);
            }
            catch (Throwable e)
            {
                Log.e (tag, "Failed to send message to players: " + e.getMessage(), e);
            }
        }
    }

    /** Sent with each connect; with no user name the client connects anonymously. */
    public synchronized void setCredentials (String userName, char[] password)
    {
        this.userName = userName;
        this.password = password;
    }

    public synchronized void setMessagesConsumer (Consumer<String> messagesConsumer)
    {
        this.messagesConsumer = messagesConsumer;
    }

    protected synchronized void connectToMqtt()
    {
        try
        {
            // A fresh random client id and Paho client are made for every attempt, since
            // disconnectMqtt nulls both.
            mqClientId = org.eclipse.paho.client.mqttv3.MqttClient.generateClientId();
            mqttClient = new MqttAndroidClient (service.getApplication(), mqttUrl, mqClientId);

            Log.i (tag, "Connecting to MQTT at " + mqttUrl + " ...");
            MqttConnectOptions options = new MqttConnectOptions();
            // Automatic reconnect is off, so retries come only from reconnectMqtt; keep-alive is
            // 30 s and the connect timeout 10 s.
            options.setAutomaticReconnect (false);
            options.setKeepAliveInterval (30);
            options.setConnectionTimeout (10);
            if (userName != null)
            {
                options.setUserName (userName);
                options.setPassword (password);
            }

            // connect returns at once; the outcome arrives later in this listener.
            mqttClient.connect (options).setActionCallback (new IMqttActionListener()
            {
                @Override
                public void onSuccess (final IMqttToken asyncActionToken)
                {
                    Log.i (tag, "init: mqtt connected.");

                    // Installed on success so that a later loss of the connection also goes to
                    // reconnectMqtt.
                    mqttClient.setCallback (new MqttCallback()
                    {
                        @Override
                        public void connectionLost (final Throwable cause)
                        {
                            Log.w (tag, "Connection to MQTT lost.");
                            reconnectMqtt();
                        }

                        @Override
                        public void messageArrived (
                                final String topic, final MqttMessage message)
                                throws
                                Exception
                        {
                            // Nothing to do here.
                        }

                        @Override
                        public void deliveryComplete (
                            final IMqttDeliveryToken token)
                        {
                            // Nothing to do here.
                        }
                    });

                    // connected is set before subscribe, so publishes may go out before the
                    // subscription is confirmed.
                    connected = true;
                    hasBeenConnected = true;

                    subscribe();
                }

                @Override
                public void onFailure (
                    IMqttToken asyncActionToken, Throwable exception)
                {
                    Log.e (tag, "init: mqtt connection failed: " + exception.getMessage(), exception);
                    reconnectMqtt();
                }
            });
        }
        catch (Throwable e)
        {
            Log.e (tag, "init: Failed to connect to MQTT: " + e.getMessage(), e);
            reconnectMqtt();
        }
    }

    protected synchronized void reconnectMqtt()
    {
        // Tears down the current client first, so the retry starts from a new one.
        disconnectMqtt();

        connectThreadPool.submit(() -> {
            try
            {
                // The wait runs on the single worker thread, so nothing else queued there runs for
                // these 5 s; an interrupt ends retrying without a connect.
                Thread.sleep (5000);
            }
            catch (InterruptedException e)
            {
                return;
            }

            // A client stopped meanwhile stays stopped.
            if (!stopped)
                connectToMqtt();
        });
    }

    protected synchronized void disconnectMqtt()
    {
        Log.i (tag, "Disconnecting from " + mqttUrl);

        try
        {
            // Cleared before teardown so publishes and pings stop even if a close call throws.
            connected = false;

            if (mqttClient != null)
            {
                // An unsubscribe or disconnect failure, such as for a client that is not
                // connected, is ignored so that unregister and close still run. A connected client
                // must be disconnected, else close fails and the connection stays open.
                try { mqttClient.unsubscribe (mqTopicId); } catch (Throwable ignored) {}
                try { mqttClient.disconnect(); } catch (Throwable ignored) {}
                mqttClient.unregisterResources();
                mqttClient.close();
            }
        }
        catch (Throwable e)
        {
            Log.e (tag, "Disconnect MQTT failed: " + e.getMessage(), e);
        }
        finally
        {
            // Nulled in every case, so a later disconnect skips teardown and the next connect
            // builds a new client and id.
            mqttClient = null;
            mqClientId = null;
        }
    }

    protected synchronized void subscribe()
    {
        try
        {
            // QoS 1 subscription with its own message listener; any subscribe failure restarts the
            // whole connection through reconnectMqtt.
            mqttClient.subscribe (this.mqTopicId, 1, this, new IMqttActionListener()
            {
                @Override
                public void onSuccess (IMqttToken asyncActionToken)
                {
                    Log.i (tag, "Subscription success.");
                }

                @Override
                public void onFailure (IMqttToken asyncActionToken, final Throwable exception)
                {
                    Log.w (tag, "Subscription failed: " + exception.getMessage());
                    reconnectMqtt();
                }
            }, new IMqttMessageListener()
            {
                @Override
                public void messageArrived (final String topic, final MqttMessage message)
                {
                    Log.d (tag, "run: message arrived: " + message.toString());
                    final String messageValue = message.toString();

                    // The consumer is read at arrival, so one set after subscribing still receives
                    // messages.
                    if (messagesConsumer != null)
                        messagesConsumer.accept(messageValue);
                }
            });
        }
        catch (Throwable e)
        {
            Log.e (tag, "init: mqtt subscribe failed", e);
            reconnectMqtt();
        }
    }

    protected synchronized void acquireWifiLock()
    {
        // A lock that exists but is no longer held is released and replaced; a held lock is kept,
        // so repeated starts take it once.
        if (this.wifiLock == null || !this.wifiLock.isHeld())
        {
            if (this.wifiLock != null)
            {
                try
                {
                    this.wifiLock.release();
                    this.wifiLock = null;
                }
                catch (Throwable ignored)
                {
                }
            }

            Log.i (tag, "Acquiring WiFi lock...");
            try
            {
                WifiManager wm =
                        (WifiManager) service.getSystemService(Service.WIFI_SERVICE);
                if (wm != null)
                {
                    // Full WiFi mode keeps the radio active; the tag is this client's hash code in
                    // hex. Without a WifiManager no lock is taken.
                    this.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, Integer.toHexString (hashCode()));
                    this.wifiLock.acquire();
                    Log.i (tag, "Wifi lock acquired.");
                }
            }
            catch (Throwable e)
            {
                Log.e (tag, "Failed to acquire wifi lock: " + e.getMessage(), e);
            }
        }
    }

    protected synchronized void releaseWifiLock()
    {
        // Release errors are ignored so stop still goes on to cancel the ping timer.
        try
        {
            if (this.wifiLock != null)
            {
                this.wifiLock.release();
                this.wifiLock = null;
            }
        }
        catch (Throwable ignored)
        {
        }
    }

    public String getMqttUrl()
    {
        return mqttUrl;
    }

    protected class PingTask
        extends TimerTask
    {
        @Override
        public void run()
        {
            // Runs on the Timer's thread and waits for the client's lock, since sendPing is
            // synchronized.
            sendPing();
        }
    }
}
