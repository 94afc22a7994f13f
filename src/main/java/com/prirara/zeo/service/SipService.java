/*
 * Runs SIP signalling for the app as a bound Android service. Each binder call stores settings in
 * the DataObject singleton and in this service's fields, then usually posts a task to one shared
 * HandlerThread. As a result, SipFetch, SipRegister and SipInvite are built and driven in queue
 * order on that thread. Their results come back through sipCallBack, which turns each one into a
 * broadcast limited to this app's package. The SIP objects and the worker thread are static, so
 * they are shared by every instance in the process. makeCall uses whatever credentials register or
 * reloadConfig last left in the fields.
 */
package com.prirara.zeo.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.aldevan.app.sip.SipServiceInterface;
import com.prirara.zeo.media.logger.Logger;
import com.prirara.zeo.media.logger.LoggerFactory;
import com.selsafen.utils.AppConstants;
import com.prirara.zeo.media.RtpPlayer_udp;
import com.prirara.zeo.sip.SipCallBack;
import com.prirara.zeo.sip.SipFetch;
import com.prirara.zeo.sip.SipInvite;
import com.prirara.zeo.sip.SipRegister;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SipService extends Service {
    static Logger log = LoggerFactory.getLogger(SipService.class);
    /**
     * Created on first use by getExecutor. Every executor posts to the same static HandlerThread,
     * so tasks from all binder calls run one at a time in posting order.
     */
    private SipServiceExecutor mExecutor;
    /**
     * SipFetch instance used for fetch
     */
    static SipFetch sipFetch;
    /**
     * SipInvite instance used for invite
     */
    static SipInvite sipInvite;
    /**
     * SipRegister instance used for register
     */
    static SipRegister sipRegister;

    /**
     * These are written on the binder thread and read later on the executor thread when a queued
     * task actually runs. A register call that lands before an earlier makeCall task runs
     * therefore changes the credentials that call uses.
     */
    String sip_Host;
    String out_bound;
    String user_Name;
    String pass_word;
    String fetch_ip;
    String op_code;

    /**
     * The one worker thread for the process, started lazily by createLooper.
     */
    private static HandlerThread executorThread;

    /**
     * Binder methods run on the caller's binder thread. Methods that create or drive SIP objects
     * mostly queue that work through getExecutor. unRegister, shutdown, isActiveCall and
     * toggleBluetooth act directly on the calling thread.
     */
    private final SipServiceInterface.SipServiceStub mBinder = new SipServiceInterface.SipServiceStub() {

        @Override
        public void fetchOpcode(final String fetch_ip, final String op_code)
                throws RemoteException {
            // Stored in DataObject first, so a later reloadConfig reads this opcode back.
            DataObject.getDataObjectInstance().setOpcode(op_code);
            // Each task sends the values of its own request.
            SipService.this.op_code = op_code;
            SipService.this.fetch_ip = fetch_ip;
            // The task reads sipFetch only when it runs. The creation task that onCreate queued
            // through init has already run by then. If sipFetch is still null, the exception is
            // caught and printed by executeInternal.
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    sipFetch.send(fetch_ip,
                            op_code);
                }
            });

        }

        @Override
        public void init() throws RemoteException {
            // The check runs on the caller's thread but the assignment happens later on the
            // executor. The check therefore only sees a SipFetch whose creation task has already
            // run.
            if (sipFetch == null) {
                getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        sipFetch = new SipFetch(sipCallBack);
                    }
                });
            }
        } 

        @Override
        public void register(String username, String password, String opcode,
                String proxy, String hostPort) throws RemoteException {
            SipService.this.reloadConfig();
            // DataObject is updated as well, so later reloadConfig calls return these same five
            // values.
            DataObject data = DataObject.getDataObjectInstance();
            data.setUserName(username);
            data.setPassword(password);
            data.setOpcode(opcode);
            data.setOutbound(proxy);
            data.setSipHost(hostPort);
            user_Name = username;
            pass_word = password;
            op_code = opcode;
            out_bound = proxy;
            sip_Host = hostPort;
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // The old registration is unregistered and shut down before it is replaced, so
                    // at most one SipRegister is started at a time on the executor.
                    if (sipRegister != null) {
                        sipRegister.unregister();
                        sipRegister.shutdown();
                    }
                    sipRegister = new SipRegister(user_Name, pass_word,
                            sip_Host, out_bound, op_code, sipCallBack);
                    sipRegister.start();
                    
                }
            });

        }

        @Override
        public void checkActiveCall() throws RemoteException {

            if (sipInvite != null) {

                if (sipInvite.isActiveCall()) {
                }

            }

        }
        @Override
        public void unRegister() throws RemoteException {
            // Runs on the calling thread, not the queue. Nulling the field makes a later register
            // task skip the teardown step.
            if (sipRegister != null) {
                sipRegister.unregister();
                sipRegister.shutdown();
                sipRegister = null;

            }
        }
        @Override
        public void shutdown() throws RemoteException {
            if (sipInvite != null) {
                sipInvite.shutdown();

            }

            if (sipRegister != null) {
                sipRegister.unregister();
                sipRegister.shutdown();
            }
            if (sipFetch != null) {
                sipFetch.shutdown();
                // A later init creates a new one.
                sipFetch = null;
                stopSelf();
            }

            stopSelf();

        }

        @Override
        public void hangUp() throws RemoteException {
            // Queued rather than run directly, so a hangup posted after makeCall runs after that
            // call's SipInvite exists.
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (sipInvite != null) {
                        sipInvite.hangup();

                    }
                }
            });

        }

        @Override
        public void makeCall(final String destination) throws RemoteException {
            // Each call shuts down the previous SipInvite and builds a new one from the current
            // field values and the application context.
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (sipInvite != null) {
                        sipInvite.shutdown();
                    }
                    sipInvite = new SipInvite(user_Name, pass_word, sip_Host,
                            out_bound, op_code, sipCallBack,
                            getApplicationContext());
                    sipInvite
                    .makeCall(destination);
                }
            });
        }

        @Override
        public boolean isActiveCall() throws RemoteException {
            // Read on the calling thread. It reports false whenever no call object has been
            // created yet.
            if (sipInvite != null) {
                return sipInvite.isActiveCall();

            } else {
                return false;
            }
        }
        @Override
        public int getActiveTime() throws RemoteException {
            if (sipInvite != null) {

                return 0;

            }
            return 0;

        }

        @Override
        public void senddtmf(final String digits) throws RemoteException {

            // The task calls sipInvite as it is when the task runs. If makeCall was never used it
            // is null, and the exception is caught and printed by executeInternal.
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    sipInvite.sendDTMF(digits);

                }
            });

        }

        @Override
        public void mute(boolean muted) throws RemoteException {
            // The flag is static, so it affects every RtpPlayer_udp in the process, not just the
            // current call. It is true while the microphone is sent.
            RtpPlayer_udp.isMute = !muted;

        }
        @Override
        public void toggleBluetooth() throws RemoteException {
            if (sipInvite != null) {
                sipInvite.toggleBluetooth();

            }
        }
        @Override
        public void speakerPhone(boolean enabled) throws RemoteException {
            // Toggles only when the speaker is not already in the asked state.
            if (sipInvite != null && enabled != ((AudioManager) getSystemService(AUDIO_SERVICE)).isSpeakerphoneOn()) {
                sipInvite.toggleSpeakerMode();

            }

        }
        @Override
        public void loadptime(boolean rtpmode1, boolean rtpmode2,
                              boolean rtpfixed, boolean isudp, String minmaxptimes,
                              String dispname, String rtpmode, String payload)
                throws RemoteException {
            DataObject dataObject = DataObject.getDataObjectInstance();
            dataObject.setRtpmode1(rtpmode1);
            dataObject.setRtpmode2(rtpmode2);
            dataObject.setRtpfixed(rtpfixed);
            dataObject.setIsudp(isudp);
            dataObject.setRtpmode(rtpmode);
            dataObject.setDispname(dispname);
            dataObject.setPayload(payload);
            // Splits on commas without trimming: "20,60" gives ["20","60"], while "20, 60" gives
            // ["20"," 60"]. A null minmaxptimes throws a NullPointerException back to the caller.
            DataObject.setPtimelist(new ArrayList<>(Arrays.asList(minmaxptimes.split(","))));
        }

    };

    /**
     * Handed to every SipFetch, SipRegister and SipInvite this service builds, so their events
     * arrive here and leave as package-limited broadcasts.
     */
    SipCallBack sipCallBack = new SipCallBack() {
        @Override
        public void registrationCallback(int code, String reason) {

            // Registration events go to the home receiver without a call status extra.
            sendMessageToHome(code, reason, AppConstants.registrationEventType);

        }

        @Override
        public void callStatusCallback(int sig_call_status, int sig_code,
                                       String reason) {

            sendMessageToHomeInCall(sig_call_status, sig_code, reason,
                    AppConstants.callEventType);

        }

        @Override
        public void udpFetchCallback(int sig_code, String outBound,
                                    String balance, String sip, String header, String footer,
                                    String dp, String ptime) {
            // Sent unchanged for any status other than 3000. For 3000 every string argument but
            // ptime must be non-null, because trim() would throw and only JSONException is caught.
            // A null ptime leaves the key out.
            String fetchedAllValues="emptyRes";

            if (sig_code==3000){
                // Example: status 3000 with sip " a " gives {"status":3000,"sip":"a",...}. Any
                // other status sends the literal "emptyRes".
                JSONObject fetchedObj = new JSONObject();
                try {
                    fetchedObj.put("status",sig_code);
                    fetchedObj.put("sip",sip.trim());
                    fetchedObj.put("outBound",outBound.trim());
                    fetchedObj.put("balance",balance.trim());
                    fetchedObj.put("footer",footer.trim());
                    fetchedObj.put("header",header.trim());
                    fetchedObj.put("dp",dp.trim());
                    fetchedObj.put("ptime",ptime == null ? null : ptime.trim());

                } catch (JSONException e) {
                    // The partly filled object is still serialized and sent below.
                    e.printStackTrace();
                }
                fetchedAllValues=fetchedObj.toString();
            }

            // Both receivers get the same status and payload, with an empty reason.
            sendMessageToStart(sig_code,"",AppConstants.fetchEventType,fetchedAllValues);
            sendMessageToMainudp(sig_code,"",AppConstants.fetchEventType,fetchedAllValues);

        }

        @Override
        public void connectedTime(long timeInMillis) {

        }

    };

    /**
     * Matches sendMessageToHome plus the SIG_CALL_STATUS extra, so the receiver can tell call
     * events apart by that key and by Signal_type.
     */
    private void sendMessageToHomeInCall(int sig_call_status, int code,
                                      String reason, int signal_type) {
        Intent intent = new Intent();
        intent.setAction("com.appslute.dialer.homereceiver");
        intent.putExtra("SIG_CALL_STATUS", sig_call_status);
        intent.putExtra("sig_status", code);
        intent.putExtra("Signal_type", signal_type);
        intent.putExtra("sig_reason", reason);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

    }

    private void sendMessageToHome(int sig_code, String reason, int signal_type) {
        Intent intent = new Intent();
        intent.setAction("com.appslute.dialer.homereceiver");
        intent.putExtra("sig_status", sig_code);
        intent.putExtra("Signal_type", signal_type);
        intent.putExtra("sig_reason", reason);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

    }
    /**
     * Same extras as sendMessageToStart. The two differ only in the action, which picks the home
     * or the start receiver.
     */
    private void sendMessageToMainudp(int sig_code, String reason, int signal_type,String udpfetchedVal) {
        Intent intent = new Intent();
        intent.setAction("com.appslute.dialer.homereceiver");
        intent.putExtra("sig_status", sig_code);
        intent.putExtra("Signal_type", signal_type);
        intent.putExtra("udpresponse", udpfetchedVal);
        intent.putExtra("sig_reason", reason);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

    }
    private void sendMessageToStart(int sig_code, String reason, int signal_type, String udpfetchedVal) {
        Intent intent = new Intent();
        intent.setAction("com.appslute.dialer.startreceiver");
        intent.putExtra("sig_status", sig_code);
        intent.putExtra("Signal_type", signal_type);
        intent.putExtra("udpresponse", udpfetchedVal);
        intent.putExtra("sig_reason", reason);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

    }

    /**
     * Wraps doRun and discards SameThreadException without printing it. Other exceptions propagate
     * to the caller of run, such as executeInternal.
     */
    public static abstract class SipRunnable implements Runnable {
        protected abstract void doRun() throws SameThreadException;

        public void run() {
            try {
                doRun();
            } catch (SameThreadException e) {
            }
        }

    }

    /**
     * Starts the thread only once per process. getLooper waits until the started thread has
     * prepared its Looper, so the returned Looper is ready to take messages.
     */
    private static Looper createLooper() {
        if (executorThread == null) {
            executorThread = new HandlerThread("SipService.Executor");
            executorThread.start();
        }
        return executorThread.getLooper();
    }

    /**
     * An inner, non-static class, so each instance needs an enclosing SipService.
     */
    public class SameThreadException extends Exception {

        private static final long serialVersionUID = -905639124232613768L;

        public SameThreadException() {
            super("Should be launched from a single worker thread");
        }
    }

    /**
     * A Handler on the shared worker Looper that acts as a serial executor: execute wraps a
     * Runnable in a Message, and handleMessage runs it.
     */
    public static class SipServiceExecutor extends Handler {
        WeakReference<SipService> handlerService;

        SipServiceExecutor(SipService handlerService) {
            super(createLooper());
            this.handlerService = new WeakReference<SipService>(handlerService);

        }

        /**
         * Catching Throwable keeps one failing task from killing the shared thread, so tasks
         * queued after it still run. The failure is printed.
         */
        private void executeInternal(Runnable task) {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
                return;
            }
        }

        public void execute(Runnable command) {
            // The what code is 0 and is not read. The Runnable travels in obj, and handleMessage
            // ignores any message whose obj is not a Runnable.
            Message.obtain(this, 0 /* don't care */, command).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof Runnable) {
                executeInternal((Runnable) msg.obj);
            }
        }
    }

    /**
     * Uses the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs it. It holds the service weakly and returns early once the service is collected.
     */
    private static class ServiceHandler extends Handler {

        WeakReference<SipService> serviceRef;

        public ServiceHandler(SipService serviceReference) {
            this.serviceRef = new WeakReference<SipService>(serviceReference);

        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SipService serviceInstance = serviceRef.get();

            if (serviceInstance == null)
                return;

        }
    }

    /**
     * Lazily builds this instance's executor on whichever thread first asks for it.
     */
    public SipServiceExecutor getExecutor() {
        if (mExecutor == null) {
            mExecutor = new SipServiceExecutor(this);
        }
        return mExecutor;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        try {
            mBinder.init();
        } catch (RemoteException e) {

        }
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed. Static SIP objects do not
        // survive the process dying, so a recreated service starts from init again.
        return Service.START_STICKY;

    }

    /**
     * Copies the five connection settings from the DataObject singleton into the fields makeCall
     * reads.
     */
    public void reloadConfig() {
       
        user_Name = DataObject.getDataObjectInstance().getUserName();
        pass_word = DataObject.getDataObjectInstance().getPassword();
        op_code = DataObject.getDataObjectInstance().getOpcode();
        out_bound = DataObject.getDataObjectInstance().getOutbound();
        sip_Host = DataObject.getDataObjectInstance().getSipHost();

    }
}
