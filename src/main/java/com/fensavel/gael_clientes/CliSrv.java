/*
 * Runs as an Android background service that keeps one line-based TCP session to a dispatch
 * server, sends the customer's requests (address checks, orders, cancellations, trip lists, phone
 * verification, quotes) and turns the replies into static fields and local broadcasts. Static
 * helpers put each request into a 50-slot retry table; the writer thread inside ConnectionThread
 * re-sends the head slot until a reply carrying the same sequence number removes it in
 * handleMessage. A reader loop splits incoming bytes on line feeds. handleMessage routes "R"
 * replies to handleResponse and answers server-initiated "Q" messages through sendReply.
 * ConnectionMonitor polls every 300 ms to stall, pause, revive or restart the session, and
 * scheduleReconnect opens a new ConnectionThread after each one ends, while start, stop, speech,
 * SMS and notification requests reach the service as intents handled in onStartCommand.
 */
package com.fensavel.gael_clientes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request results and form data live in public static fields so they outlive any single screen;
 * the instance owns the preferences, notifications, speech engine and monitor thread, and sets
 * appContext, which static helpers such as saveVerification and restartIfStalled need before they
 * run.
 */
public class CliSrv extends Service {

  public static long firstSeenTime;
  public static String lastError;
  public static String notificationText;
  public static List<RouteData> routeList;
  /**
   * Set true by ConnectionThread.run once the socket connects, and false by abort, by the
   * monitor's forced restarts and in the run's finally block; the writer loop and the monitor both
   * read it across threads, hence volatile.
   */
  public static volatile boolean connected;
  /**
   * Set true on every RP,R reply, including a failed one, so a reader cannot tell from this flag
   * alone whether the order list changed.
   */
  public static boolean ordersChanged = true;
  /**
   * 1 after saveVerification queues a request, 3 after an RR,V,BAD reply, 4 after RR,V,ERR, and 0
   * after any other non-OK RR,V reply or an RL,BADID login refusal.
   */
  public static int verifyState;
  /**
   * Every user-triggered request refreshes this; ConnectionMonitor marks the session stalled once
   * 1800 seconds pass without a refresh.
   */
  public static long lastActivityTime = now();
  public static String receivedSmsCode = "";
  public static boolean loggedIn = false;
  public static boolean cancelPending = false;
  public static String originStreetCode = "";
  public static String originHeight = "";
  public static String originCornerCode = "";
  public static String originAddress = "";
  public static String repeatedOrder = "";
  public static String estimatedDelay = "";
  public static String addressNotice = "";
  public static String originLat = "";
  public static String originLng = "";
  public static String errorMessage = "";
  public static String verifyResult = "";
  public static String verifyDetail = "";
  /**
   * 255 while a QD,V address check is in flight; handleResponse sets 1 for OK, 3 for ERR1 with
   * candidates in addressCandidates, 4 for BAD with errorCode and errorDetail, 5 for LOCKED with
   * errorMessage, and 2 for anything else.
   */
  public static int addressCheckResult = 0;
  /**
   * 255 while a QD,S request is in flight, 1 once an OK reply with a stride of at least 3 fills
   * streetSuggestions, 2 on a non-OK reply; an OK reply with a smaller stride leaves it at 255.
   */
  public static int suggestionResult = 0;
  /**
   * 255 while an order is in flight, then 1 for OK, 3 for ERR1 (with dispatchError from the RD
   * reply) and 2 for other failures; both RD,D and RP,D replies write it.
   */
  public static int dispatchResult = 0;
  /**
   * 0 after a QC,L request, 1 when the server answers with status 1, 2 once the trip list is
   * parsed; at 2 requestTripList stops sending further list requests.
   */
  public static int tripListResult = 0;
  public static String errorCode = "";
  public static String errorDetail = "";
  public static String dispatchError = "";
  /**
   * 255 while a cancellation is in flight, 1 on OK, 3 on STRERR with cancelErrorMessage, 2 on
   * other refusals or when handleCancelError sees the QP,C command run out of retries.
   */
  public static int cancelResult = 0;
  public static String cancelErrorMessage = "";
  public static String verifyNumber = "";
  /**
   * When above zero, checkCommandTimeout asks for the connection to be dropped each time the head
   * command's send count reaches a multiple of this value; zero never drops it.
   */
  public static int alertThreshold = 0;
  public static boolean notifyAssigned = false;
  public static boolean notifyArriving = false;
  /**
   * 0 means no login has been queued for the current session, so the writer loop calls sendLogin
   * on every pass; sendLogin sets 3; resets elsewhere keep the value 2 instead of returning it to
   * 0.
   */
  public static volatile int connectionMode = 0;
  public static String updateUrl = "";
  /**
   * Turned false by ConnectionMonitor after 120 seconds without a connection; when a connection
   * exists again the monitor cancels notification 1103 and clears notificationText before setting
   * it back to true.
   */
  public static boolean connectionAlive = true;
  public static boolean paymentEnabled = false;
  public static String cornerCode = "";
  public static String deliveryExtra = "";
  public static String panelText = "";
  public static int panelCount = 0;
  /**
   * Position in the comma-separated host list read by getServerHost, advanced on each call and set
   * back to 0 on wrap-around, stall recovery and service destruction.
   */
  public static int serverIndex = 0;
  /**
   * -1 means no price has arrived; requestPrice resets it and an RZ,P reply sets it.
   */
  public static float quotePrice = -1.0F;
  public static String quoteNote = "";
  /**
   * -1 means no route is known, and buildRouteJson then returns an empty string, so sendOrder
   * attaches no route.
   */
  public static long distanceValue = -1L;
  public static long durationValue = -1L;
  public static boolean commandFailed = false;
  public static String currentOrderId = "";
  public static boolean photoPending = false;
  public static boolean photoShown = false;
  public static String photoData = "";
  public static Bitmap photoBitmap = null;
  public static String ratingInfo = "";
  public static boolean ratingPending = false;
  public static DetailItem selectedTrip = new DetailItem();
  public static String commentText = "";
  public static String localityLabel = "";
  public static String localityPrefix = "";
  /**
   * -1 means no locality option chosen; requestStreetSuggestions leaves its last field empty in
   * that case, while the address checks always append the value.
   */
  public static int selectedOption = -1;
  public static JSONArray localityData = null;
  public static long lastVerifyTime = 0L;
  /**
   * -1 while queryDestination waits for an answer, 0 after an RZ,SP,OK reply fills the destination
   * fields, 1 after any other RZ,SP reply.
   */
  public static int destinationState = -1;
  public static String destinationLat = "";
  public static String destinationLng = "";
  public static String destinationStreetCode = "";
  public static String destinationStreetText = "";
  public static boolean destinationIsReference = false;
  public static String destinationHeight = "";
  public static String destinationCornerCode = "";
  public static String destinationCornerText = "";
  public static String destinationName = "";
  /**
   * -1 while QZ,PA is pending, 0 after an OK reply sets panelText and panelCount, 1 after a
   * refusal with quoteServiceMessage.
   */
  public static int quoteServiceState = -1;
  public static String quoteServiceMessage = "";
  public static String streetCode = "";
  public static boolean streetSelected = false;
  public static boolean manualOrder = false;
  public static int routePreference = 0;
  public static String directionsKey = "";
  public static String directionsUrl = "https://maps.googleapis.com/maps/api/directions/json";
  /**
   * Shared throttle stamp for requestTripList; sendInfoRequest and sendRating also refresh it, so
   * either of them blocks a trip-list request for the next 2 seconds.
   */
  static long lastQueryTime = 0L;
  /**
   * 255 while a QP,DP position request is outstanding, which blocks repeats; an RP,DP reply sets 0
   * on success, 1 on a refusal and 2 when its fields fail to parse.
   */
  public static int displayState = 0;
  public static long lastTickTime = 0L;
  public static long lastOrderListTime = 0L;
  /**
   * Retry table of exactly 50 slots; used slots (retriesLeft above zero) are kept packed at the
   * front, so loops stop at the first free slot, and only slot 0 is ever transmitted, by
   * checkCommandTimeout.
   */
  static PendingCommand[] pendingCommands = new PendingCommand[50];
  static volatile List<OrderItem> orderItems = new ArrayList<>();
  static ArrayList<Object> streetSuggestions = new ArrayList<>();
  static volatile List<DetailItem> detailItems = new ArrayList<>();
  /**
   * Set by the monitor after 30 minutes of inactivity or by a server QZ,A message; stallStart
   * records when, and shouldPause measures its 30-second grace period from that moment.
   */
  static boolean stalled = false;
  static long stallStart = 0L;
  /**
   * Set while the monitor has paused a stalled session, so that it reconnects exactly once when
   * shouldPause turns false again.
   */
  static boolean suspended = false;
  static volatile List<HistoryItem> historyItems = new ArrayList<>();
  static volatile List<HistoryItem> addressCandidates = new ArrayList<>();
  /**
   * When true, outgoing lines are "A" plus ActivityHelper.encode of the text, and incoming lines
   * starting with 'A' are run through ActivityHelper.decode; when false, each incoming character
   * goes through ActivityHelper.mapChar instead.
   */
  private static boolean encodeMessages = true;
  private static String authCode = "";
  private static long lastKeepAlive;
  private static boolean started = false;
  private static ConnectionThread connectionThread = null;
  private static Context appContext = null;
  /**
   * Keep-alive period in seconds; after five such periods with nothing sent, the writer forces a
   * QK probe.
   */
  private static long keepAliveInterval = 15L;
  private static Notification foregroundNotification = null;
  /**
   * Holds every line queued since the last write, already newline-terminated; any thread appends
   * through accumulateAndGet, and the writer takes the whole batch with getAndSet(null), so no
   * line is lost between threads.
   */
  private static final AtomicReference<String> outgoingBuffer = new AtomicReference<>();
  /**
   * Running sequence number that enqueueCommand and enqueueCommandFirst insert as the second field
   * of each command; replies echo it in their own second field.
   */
  private static int commandCount = 0;
  /**
   * Counts keep-alive periods that passed with an empty buffer; queueMessage and every write reset
   * it to zero.
   */
  private static long idleCounter = 0L;
  public EncryptedSharedPreferences preferences;
  public SpeechSynthesizer ttsEngine = null;
  NotificationChannel notificationChannel = null;
  public String customTone = "";
  SmsRetrieverClient retriever = null;
  /**
   * Time of the last line received; the monitor forces a reconnect when it is 100 seconds or more
   * old, and the writer sets it to 0 to make that happen at once.
   */
  volatile long lastSocketActivity = 0L;
  /**
   * Ends the reader loop the next time it checks; the writer sets it when checkCommandTimeout
   * gives up on the connection, and the reader sets it after 90 seconds without a line.
   */
  volatile boolean socketClosing = false;
  private NotificationManager notificationManager;
  private ConnectionMonitor monitor = null;
  /**
   * Last processed server message, its second field and the last reply sent; an identical message
   * is answered by resending lastReplyText instead of being processed again.
   */
  private String lastMessage = "";
  private String lastReply = "";
  private String lastReplyText = "";
  /**
   * On any connectivity change, resets connectionMode when no session is up and, if a network is
   * now available, asks reconnectSocket to open a connection; that call does nothing while one is
   * still running.
   */
  private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Mode 2 survives every reset in this class; any other mode returns to 0 so the writer will
      // send a new login.
      if (!CliSrv.connected && CliSrv.connectionMode != 2) {
        CliSrv.connectionMode = 0;
      }

      boolean isConnected = CliSrv.this.isNetworkAvailable(context);
      CliSrv.this.logDebug("La conexi\u00f3n a Internet ha cambiado. Conectado=" + isConnected);
      if (isConnected) {
        CliSrv.this.reconnectSocket();
        CliSrv.connectionAlive = true;
      }

    }
  };

  private void logError(String message) {
    Log.e("CliSrv", message);
  }

  /**
   * Routes the notification through a NOTIFY_GEN intent so it is built and spoken by the service
   * instance, which owns the channel and the speech engine; the extras "t", "m" and "tts" are read
   * back in handleIntentAction.
   */
  public static void notifyGeneral(Context context, String title, String message, String ttsText) {
    Intent intent = new Intent(context, CliSrv.class);
    intent.setAction("com.fensavel.gael_clientes.rawsonremis.NOTIFY_GEN");
    Bundle extras = new Bundle();
    extras.putString("t", title);
    extras.putString("m", message);
    extras.putString("tts", ttsText);
    intent.putExtras(extras);
    context.startService(intent);
  }

  /**
   * Only a local broadcast is sent; receivers read connectionMode, connected and loggedIn
   * themselves.
   */
  private void broadcastLoginStatus() {
    Intent intent = new Intent("act.update.login.status");
    this.broadcast(intent);
  }

  public static void sendTtsText(Context context, String text) {
    Intent intent = new Intent(context, CliSrv.class);
    intent.setAction("com.fensavel.gael_clientes.rawsonremis.USE_TTS");
    intent.putExtra("TEXTO", text);
    context.startService(intent);
  }

  /**
   * Called whenever a connection ends or is torn down, so screens see the login state change.
   */
  private void resetSessionStatus() {
    if (connectionMode != 2) {
      connectionMode = 0;
    }

    this.broadcastLoginStatus();
  }

  /**
   * Goes through onStartCommand with action 3, which calls restartConnection, so a reconnect
   * requested from any thread runs on the service.
   */
  public static void reconnect(Context context) {
    Intent intent = new Intent(context, CliSrv.class);
    intent.setAction("com.fensavel.gael_clientes.rawsonremis.RECONNECT");
    context.startService(intent);
  }

  /**
   * Clears the previous answer first so destinationState -1 marks a pending query; street and
   * corner texts are sent quoted because the field splitter ignores commas inside double quotes.
   */
  public static void queryDestination() {
    destinationState = -1;
    destinationLat = "";
    destinationLng = "";
    destinationName = "";
    enqueueCommand("QZ,SP," + destinationStreetCode + "," + destinationHeight + "," + destinationCornerCode + ",\"" +
        destinationStreetText + "\",\"" + destinationCornerText + "\"", 0);
  }

  public static void startService(Context context) {
    Intent intent = new Intent(context, CliSrv.class);
    intent.setAction("com.fensavel.gael_clientes.rawsonremis.START");
    context.startService(intent);
  }

  /**
   * Resets every destination field and sets destinationState back to -1; nothing is sent to the
   * server.
   */
  public static void clearOrderFields() {
    destinationState = -1;
    destinationLat = "";
    destinationLng = "";
    destinationStreetCode = "";
    destinationStreetText = "";
    destinationIsReference = false;
    destinationHeight = "";
    destinationCornerCode = "";
    destinationCornerText = "";
    destinationName = "";
  }

  public static void startSms(Context context) {
    Intent intent = new Intent(context, CliSrv.class);
    intent.setAction("com.fensavel.gael_clientes.rawsonremis.START_SMS");
    context.startService(intent);
  }

  /**
   * Resetting the price to -1 lets callers wait until an RZ,P reply stores a real value.
   */
  public static void requestPrice(String mode) {
    quotePrice = -1.0F;
    enqueueCommand("QZ,P,M," + mode, 0);
  }

  public static void startTts(Context context) {
    Intent intent = new Intent(context, CliSrv.class);
    intent.setAction("com.fensavel.gael_clientes.rawsonremis.START_TTS");
    context.startService(intent);
  }

  public static void stopTts(Context context) {
    Intent intent = new Intent(context, CliSrv.class);
    intent.setAction("com.fensavel.gael_clientes.rawsonremis.STOP_TTS");
    context.startService(intent);
  }

  /**
   * Linear search by id; when no order matches, a new OrderItem with that id is appended and
   * returned, so the result is never null and repeated calls with a new id reuse the same entry.
   */
  public static OrderItem findOrCreateOrder(String id) {
    int index = 0;

    List<OrderItem> list;
    while (true) {
      if (index >= orderItems.size()) {
        OrderItem item = new OrderItem();
        item.id = id;
        orderItems.add(item);
        list = orderItems;
        index = orderItems.size() - 1;
        break;
      }

      if (orderItems.get(index).id.equals(id)) {
        list = orderItems;
        break;
      }

      ++index;
    }

    return list.get(index);
  }

  /**
   * Synchronized because UI code and the writer thread both change the table; requires a command
   * of at least three characters, since its first three characters are split off to insert the
   * sequence number.
   */
  public static synchronized void enqueueCommand(String command, int retries) {
    if (command == null) {
      return;
    }
    initCommandQueue();
    restartIfStalled();

    // A command whose key is already waiting with retries left is dropped, so repeated taps cannot
    // queue the same request twice.
    for (int index = 0; index < 50; ++index) {
      if (pendingCommands[index].getKey().equals(command) && pendingCommands[index].retriesLeft > 0) {
        return;
      }
    }

    // Because used slots are packed at the front, the first free slot is the end of the queue;
    // when all 50 are used the command is silently discarded.
    int slot = 0;
    while (pendingCommands[slot].retriesLeft != 0) {
      if (++slot >= 50) {
        return;
      }
    }

    // A retries value of 0 means the default of six sends, roughly one minute given
    // checkCommandTimeout's 10-second spacing.
    int tries = retries;
    if (retries == 0) {
      tries = 6;
    }

    pendingCommands[slot].setKey(command);
    ++commandCount;
    // Example: with commandCount at 4 and command "QP,C,17", the counter becomes 5 and the text is
    // "QP,5,C,17"; the key keeps "QP,C,17" for duplicate checks and filtering.
    String text = command.substring(0, 3) + String.valueOf(commandCount) + "," + command.substring(3);
    pendingCommands[slot].setText(text);
    pendingCommands[slot].retriesLeft = tries;
    pendingCommands[slot].sentCount = 0;
    // A time of 0 tells checkCommandTimeout to stamp and send this slot the moment it reaches the
    // head.
    pendingCommands[slot].setTime(0L);
  }

  /**
   * Inserts at the head so the command goes out next, ahead of everything queued; unlike
   * enqueueCommand it performs no duplicate or null check.
   */
  public static synchronized void enqueueCommandFirst(String command, int retries) {
    restartIfStalled();
    initCommandQueue();
    int tries = retries;
    if (retries == 0) {
      tries = 6;
    }

    // Shifts every slot down by one; what was in slot 49 is overwritten by slot 48.
    for (int index = 49; index > 0; --index) {
      copyCommand(index - 1, index);
    }

    ++commandCount;
    pendingCommands[0].setKey(command);
    String text = command.substring(0, 3) + String.valueOf(commandCount) + "," + command.substring(3);
    pendingCommands[0].setText(text);
    pendingCommands[0].retriesLeft = tries;
    pendingCommands[0].sentCount = 0;
    pendingCommands[0].setTime(0L);
  }

  /**
   * Called when the head command has used up its retries; commandFailed is set for every command,
   * but only a QP,C cancellation also raises a notification and sets cancelResult to 2.
   */
  static void handleCancelError(String command) {
    commandFailed = true;
    if (getCsvField(command, 0).equals("QP") && getCsvField(command, 1).equals("C")) {
      notifyGeneral(appContext, "No se pudo cancelar su pedido",
          "Por favor, comun\u00edquese con la empresa para avisar sobre la cancelaci\u00f3n",
          "No se ha podido enviar la cancelaci\u00f3n de su pedido. " + "Por favor, " +
              "comun\u00edquese con la empresa para avisar sobre la cancelaci\u00f3n");
      cancelResult = 2;
    }

  }

  /**
   * cancelResult 255 marks the cancellation as in flight until an RP,C reply or retry exhaustion
   * replaces it.
   */
  public static void cancelOrder(String orderId) {
    commandFailed = false;
    cancelResult = 255;
    lastActivityTime = now();
    enqueueCommand("QP,C," + orderId, 0);
  }

  /**
   * History is stored as a count under "hist_elem" plus four strings per entry under "dir", "cod",
   * "alt" and "esq" followed by the index; the in-memory list is always rebuilt from scratch, and
   * a count of 0 leaves it empty.
   */
  static void loadHistory(Context context) {
    EncryptedSharedPreferences prefs = EncryptedSharedPreferences.create(context, "CliSrv", 0);
    int count = prefs.getInt("hist_elem", 0);
    historyItems.clear();
    if (count == 0) {
      return;
    }

    for (int index = 0; index < count; ++index) {
      HistoryItem item = new HistoryItem();
      item.address = prefs.getString("dir" + index, "");
      item.code = prefs.getString("cod" + index, "");
      item.height = prefs.getString("alt" + index, "");
      item.corner = prefs.getString("esq" + index, "");
      historyItems.add(item);
    }

  }

  /**
   * Resets the state to -1 so the RZ,PA reply can be told apart from an earlier one.
   */
  public static void queryQuoteService() {
    quoteServiceState = -1;
    quoteServiceMessage = "";
    enqueueCommand("QZ,PA", 0);
  }

  /**
   * Does nothing without a stored auth code or while a QL command is already queued; the login
   * goes to the head with 999 retries, and connectionMode 3 stops the writer loop from calling
   * this on every pass.
   */
  private void sendLogin() {
    if (getAuthCode()
        .length() != 0) {
      if (this.hasPending("QL")) {
        return;
      }
      loggedIn = false;
      enqueueCommandFirst("QL," + getAuthCode() + "," + this.getAppVersion(), 999);
      connectionMode = 3;
      this.broadcastLoginStatus();
    }

  }

  /**
   * Clearing stalled and refreshing lastActivityTime first keeps shouldPause from stopping the new
   * connection immediately.
   */
  private void restartConnection() {
    stalled = false;
    lastActivityTime = now();
    now();
    this.reconnectSocket();
  }

  /**
   * An age of 0 means no verification is stored, or it was cleared, and counts as expired;
   * otherwise a verification holds for 300 seconds, so one made 299 seconds ago is still valid.
   */
  public static boolean isVerificationExpired() {
    long age = getVerificationAge();
    return age == 0L || age >= 300L;
  }

  // Decodes a DOS-style packed date/time value into milliseconds.
  private static long unpackDate(long packed) {
    // Bits 25-31 hold years since 1980, passed to Date as years since 1900 by adding 80; bits
    // 21-24 hold the month, lowered by 1 because Date counts months from 0; then day, hour and
    // minute; bits 0-4 hold seconds halved, so a field of 7 with hour 10 and minute 30 gives
    // 10:30:14 in the device's time zone.
    return (new Date((int) ((packed >> 25 & 0x7FL) + 80L), (int) ((packed >> 21 & 15L) - 1L),
        (int) (packed >> 16 & 31L), (int) (packed >> 11 & 31L), (int) (packed >> 5 & 63L),
        (int) (2L * packed & 62L))).getTime();
  }

  /**
   * Reloads the history from storage before removing the first entry whose address matches;
   * nothing is written when no entry matches.
   */
  static void removeHistory(Context context, String address) {
    EncryptedSharedPreferences prefs = EncryptedSharedPreferences.create(context, "CliSrv", 0);
    loadHistory(context);
    int size = historyItems.size();
    boolean removed = false;

    int index;
    for (index = 0; index < size; ++index) {
      if (historyItems.get(index).address.equals(address)) {
        historyItems.remove(index);
        removed = true;
        break;
      }
    }

    if (!removed) {
      return;
    }

    // Rewrites the count and every remaining entry, shifted down to close the gap; keys beyond the
    // new count stay in storage but loadHistory never reads them.
    EncryptedSharedPreferences.EncryptedEditor editor = prefs.edit();
    editor.putEncryptedInt("hist_elem", historyItems.size());
    editor.apply();

    for (index = 0; index < historyItems.size(); ++index) {
      editor = prefs.edit();
      editor.putEncryptedString("dir" + index, historyItems.get(index).address);
      editor.apply();
      editor = prefs.edit();
      editor.putEncryptedString("cod" + index, historyItems.get(index).code);
      editor.apply();
      editor = prefs.edit();
      editor.putEncryptedString("alt" + index, historyItems.get(index).height);
      editor.apply();
      editor = prefs.edit();
      editor.putEncryptedString("esq" + index, historyItems.get(index).corner);
      editor.apply();
    }

  }

  public static void sendInfoRequest(long id) {
    lastQueryTime = now();
    commandFailed = false;
    lastActivityTime = now();
    enqueueCommand("QC,I," + id, 0);
  }

  /**
   * Called from both enqueue methods, so any new user request revives a stalled session: the
   * current socket is aborted, the host rotation restarts at the first server, and a RECONNECT
   * intent opens a new connection.
   */
  static void restartIfStalled() {
    if (stalled) {
      stalled = false;
      lastActivityTime = now();
      serverIndex = 0;
      if (connectionThread != null) {
        connectionThread.abort();
        connectionThread = null;
      }

      reconnect(appContext);
    }

  }

  /**
   * Skipped once a list has been parsed (state 2) or within 2 seconds of the last query; for
   * example, a call 1.5 seconds after sendRating sends nothing.
   */
  public static void requestTripList() {
    if (tripListResult == 2) {
      return;
    }
    if (toSeconds(now() - lastQueryTime) < 2L) {
      return;
    }

    lastQueryTime = now();
    commandFailed = false;
    lastActivityTime = now();
    tripListResult = 0;
    enqueueCommand("QC,L", 0);
  }

  /**
   * Removes every queued command whose key has the given first field and, unless subtype is empty,
   * the given second field; an empty subtype matches any second field.
   */
  static void cancelMatchingCommands(String type, String subtype) {
    if (pendingCommands == null) {
      return;
    }
    if (pendingCommands[0] == null) {
      return;
    }

    int index = 0;
    while (index < 50) {
      String key = pendingCommands[index].getKey();
      // The index is not advanced after a removal, because removeCommandAt shifts the next command
      // into the same slot.
      if (getCsvField(key, 0).equals(type) && (getCsvField(key, 1).equals(subtype) || subtype.length() == 0)) {
        removeCommandAt(index);
      } else {
        index++;
      }
    }
  }

  /**
   * Sends QP,R at most once every 10 seconds; earlier calls return without queueing.
   */
  public static void sendRefresh() {
    if (!isOrderListStale()) {
      return;
    }
    lastOrderListTime = now();
    lastActivityTime = now();
    commandFailed = false;
    enqueueCommand("QP,R", 0);
  }

  public static void sendRating(String data) {
    lastQueryTime = now();
    commandFailed = false;
    lastActivityTime = now();
    enqueueCommand("QC,C," + data, 0);
  }

  /**
   * Shifts the later slots up by one and clears the last slot, which keeps used slots packed at
   * the front of the table.
   */
  static synchronized void removeCommandAt(int start) {
    if (pendingCommands == null) {
      return;
    }
    for (int index = start; index < 49; index++) {
      copyCommand(index + 1, index);
    }

    pendingCommands[49].retriesLeft = 0;
    pendingCommands[49].sentCount = 0;
    pendingCommands[49].setText("");
    pendingCommands[49].setKey("");
    pendingCommands[49].setTime(0L);
  }

  /**
   * Sends at most once every 5 seconds and never while a previous request is marked 255; 999
   * retries keep it queued for a long time instead of dropping it after six.
   */
  public static void requestMobilePosition() {
    if (!isMobilePositionDue()) {
      return;
    }
    if (displayState == 255) {
      return;
    }
    commandFailed = false;
    displayState = 255;
    lastTickTime = now();
    lastActivityTime = now();
    enqueueCommand("QP,DP," + currentOrderId, 999);
  }

  /**
   * Drops any queued order first so only the newest order waits for delivery; the quoted note and
   * the encoded route JSON, empty without a route, go at the end of the command.
   */
  public static void sendOrder(String data, String note) {
    commandFailed = false;
    dispatchResult = 255;
    lastActivityTime = now();
    cancelMatchingCommands("QD", "D");
    enqueueCommand("QD,D," + originStreetCode + "," + originHeight + "," + data + ",\"" + note + "\"," +
        deliveryExtra + "," + buildRouteJson(), 0);
  }

  private void loadSavedId() {
    String id = this.getPref("ID", "");
    if (id.length() > 0) {
      setAuthCode(id);
    }

  }

  /**
   * Synchronized with reconnectSocket and the monitor's restart; both the persisted flag and the
   * static flag are cleared before the receiver is unregistered, so a repeated call returns early
   * and never unregisters twice.
   */
  private synchronized void shutdown() {
    if (!started) {
      return;
    }
    this.setStarted(false);
    started = false;
    this.unregisterReceiver(this.connectivityReceiver);
    this.onSessionEnd();
    if (connectionThread != null) {
      connectionThread.abort();
      connectionThread = null;
    }
  }

  /**
   * One retry means a single send: after 10 seconds without a reply, checkCommandTimeout drops the
   * command.
   */
  public static void requestDriverPhoto() {
    photoPending = false;
    photoShown = false;
    enqueueCommand("QP,F," + currentOrderId, 1);
  }

  /**
   * Example: text Mitre with payments disabled and selectedOption 2 queues QD,S,"Mitre",,2; the
   * corner code fills the middle field only when paymentEnabled is true, and any older queued QD,S
   * request is discarded first.
   */
  public static void requestStreetSuggestions(String text) {
    String quoted = "\"" + text + "\"";
    commandFailed = false;
    suggestionResult = 255;
    lastActivityTime = now();
    cancelMatchingCommands("QD", "S");
    String params = quoted + ",";
    if (paymentEnabled) {
      params = params + cornerCode;
    }

    params = params + ",";
    if (selectedOption != -1) {
      params = params + selectedOption;
    }

    enqueueCommand("QD,S," + params, 1);
  }

  /**
   * Truncating division, so 1999 ms gives 1 second; every throttle and timeout in this class
   * compares these whole seconds.
   */
  static long toSeconds(long millis) {
    return millis / 1000L;
  }

  /**
   * Requires routeList to be set whenever distanceValue is not -1, and uses only its first route:
   * the path points, the start and end data, distance, duration, price, and the origin and
   * destination codes, all under key "p".
   */
  public static String buildRouteJson() {
    String result = "";
    if (distanceValue != -1L) {
      try {
        if (routeList.size() > 0) {
          JSONObject root = new JSONObject();
          JSONObject route = new JSONObject();
          JSONArray points = new JSONArray();
          for (int index = 0; index < routeList.get(0).path.size(); index++) {
            JSONObject point = new JSONObject();
            point.put("lat", String.valueOf(routeList.get(0).path.get(index).latitude));
            point.put("lng", String.valueOf(routeList.get(0).path.get(index).longitude));
            points.put(point);
          }
          route.put("a", points);
          route.put("sllat", routeList.get(0).startLocation.latitude);
          route.put("sllng", routeList.get(0).startLocation.longitude);
          route.put("sadr", routeList.get(0).startAddress);
          route.put("eadr", routeList.get(0).endAddress);
          route.put("ellat", routeList.get(0).endLocation.latitude);
          route.put("ellng", routeList.get(0).endLocation.longitude);
          route.put("d", distanceValue);
          route.put("t", durationValue);
          route.put("v", quotePrice);
          route.put("oc", originStreetCode);
          route.put("oa", originHeight);
          route.put("oe", originCornerCode);
          route.put("dc", destinationStreetCode);
          route.put("da", destinationHeight);
          route.put("de", destinationCornerCode);
          root.put("p", route);
          result = "" + root.toString();
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    // Only a non-empty result is passed through ActivityHelper.encodeText.
    return result.length() > 0 ? ActivityHelper.encodeText(result) : result;
  }

  /**
   * The stored number is sent quoted with a leading underscore, the same form saveVerification
   * uses.
   */
  public static void sendVerificationCode(String code) {
    commandFailed = false;
    lastActivityTime = now();
    enqueueCommand("QR,V,\"_" + verifyNumber + "\"," + code, 0);
  }

  public static String getAuthCode() {
    return authCode;
  }

  /**
   * Clears the previous origin result before queueing, so the origin fields stay empty until the
   * RD,V reply, and drops any older queued address check.
   */
  public static void sendAddressCheck(String name, String street, String number, String corner, String note) {
    commandFailed = false;
    addressCheckResult = 255;
    errorCode = "";
    errorDetail = "";
    originStreetCode = "";
    originHeight = "";
    originCornerCode = "";
    originAddress = name;
    lastActivityTime = now();
    cancelMatchingCommands("QD", "V");
    enqueueCommand(
        "QD,V,\"" + name + "\"," + street + "," + number + "," + corner + ",\"" + note + "\"," +
            selectedOption, 0);
  }

  /**
   * The flag is persisted so restoreState can resume the connection after the system recreates the
   * service.
   */
  private void setStarted(boolean value) {
    String text;
    if (value) {
      text = "TRUE";
    } else {
      text = "FALSE";
    }

    this.setPref("isStarted", text);
    started = value;
  }

  /**
   * Same request as sendAddressCheck with an empty note field, so the option still lands in the
   * seventh field.
   */
  public static void sendAddressCheckShort(String name, String street, String number, String corner) {
    commandFailed = false;
    addressCheckResult = 255;
    errorCode = "";
    errorDetail = "";
    originStreetCode = "";
    originHeight = "";
    originCornerCode = "";
    originAddress = name;
    lastActivityTime = now();
    cancelMatchingCommands("QD", "V");
    enqueueCommand(
        "QD,V,\"" + name + "\"," + street + "," + number + "," + corner + ",," + selectedOption,
        0);
  }

  /**
   * The saved auth code is reloaded even when already started; the receiver is registered and the
   * first connection thread started only on the first call, since setStarted flips the flag before
   * returning.
   */
  private synchronized boolean startConnection() {
    this.loadSavedId();
    if (started) {
      return true;
    }
    this.setStarted(true);
    IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    this.registerReceiver(this.connectivityReceiver, filter);
    connectionThread = new ConnectionThread(this.getServerHost(), 5103);
    connectionThread.start();
    return true;
  }

  /**
   * Stores the request time and number, sets verifyState 1, starts the SMS retriever through a
   * START_SMS intent, then queues QR,R with the number, a fixed string field and a final 1 or 0
   * taken from retry.
   */
  public static void saveVerification(String number, boolean retry) {
    EncryptedSharedPreferences prefs = EncryptedSharedPreferences.create(appContext, "CliSrv", 0);
    EncryptedSharedPreferences.EncryptedEditor editor = prefs.edit();
    editor.putEncryptedLong("ultVerif", now());
    editor.apply();
    editor = prefs.edit();
    editor.putEncryptedString("ultNumero", number);
    editor.commit();
    verifyState = 1;
    startSms(appContext);
    verifyNumber = number;
    commandFailed = false;
    // Resetting verifyResult lets callers wait for the RR,R reply to fill it.
    lastVerifyTime = lastActivityTime = now();
    verifyResult = "";
    String prefix = "QR,R,\"_" + number + "\",";
    String withHash = prefix + "eRFpRDrmLIA";
    String withSeparator = withHash + ",";
    String command;
    if (retry) {
      command = withSeparator + "1";
    } else {
      command = withSeparator + "0";
    }

    enqueueCommand(command, 0);
  }

  public static void setAuthCode(String code) {
    authCode = code;
  }

  private void prepareConnection() {
  }

  /**
   * Static twin of getField; splits on commas that have an even number of double quotes after
   * them, so quoted commas stay inside a field, and the -1 limit keeps trailing empty fields.
   * Example: for a,"b,c",d position 1 returns b,c, and position 5 returns "".
   */
  public static String getCsvField(String line, int position) {
    if (line == null) {
      return "";
    } else if (line.length() == 0) {
      return "";
    } else {
      String[] fields = line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
      if (fields.length <= position) {
        return "";
      } else if (fields[position] != null) {
        if (fields[position].length() == 0) {
          return "";
        } else {
          // A field starting with a quote loses its first and last characters, which strips the
          // surrounding quotes.
          if (fields[position].charAt(0) == '"') {
            fields[position] = fields[position].substring(1, fields[position].length() - 1);
          }

          if (fields[position].length() > 0 && fields[position].charAt(fields[position].length() - 1) == '"') {
            fields[position] = fields[position].substring(0, fields[position].length());
          }

          return fields[position];
        }
      } else {
        return "";
      }
    }
  }

  /**
   * Null or empty messages are ignored; others are encoded when enabled, newline-terminated and
   * appended to the shared buffer, which the writer thread sends in one write.
   */
  public static void queueMessage(String message) {
    if (message == null) {
      return;
    }
    if (message.length() == 0) {
      return;
    }
    String encoded = message;
    if (encodeMessages) {
      encoded = "A" + ActivityHelper.encode(message);
    }

    // Queued output counts as activity, so the keep-alive counter starts over.
    idleCounter = 0L;
    String line = encoded + "\n";
    outgoingBuffer.accumulateAndGet(line, (pending, added) -> pending != null ? pending + added : added);
  }

  private void onDisconnect() {
  }

  /**
   * Stamps the head command with the current time and queues its full text; checkCommandTimeout
   * measures the 10-second wait from this stamp.
   */
  static void updateFirstTimestamp() {
    Date date = new Date();
    pendingCommands[0].setTime(date.getTime());
    queueMessage(pendingCommands[0].getText());
  }

  private void persistAuthCode() {
    this.setPref("ID", authCode);
  }

  static long now() {
    return new Date().getTime();
  }

  /**
   * Picks a different small icon before API 21.
   */
  private int notificationIcon() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? com.fensavel.gael_clientes.rawsonremis.R.drawable.not_movil
        : com.fensavel.gael_clientes.rawsonremis.R.drawable.not_movil_legado;
  }

  /**
   * Reloads stored history, then replaces every entry with the same code, height and corner; if
   * none matched, the new entry fills the first entry with an empty code, or is appended, and the
   * whole list is written back.
   */
  static void saveHistoryItem(Context context, String address, String code, String height, String corner) {
    EncryptedSharedPreferences prefs = EncryptedSharedPreferences.create(context, "CliSrv", 0);
    loadHistory(context);
    int size = historyItems.size();
    int emptySlot = -1;
    boolean replaced = false;

    for (int index = 0; index < size; ++index) {
      if (historyItems.get(index).code.equals(code)
          && historyItems.get(index).height.equals(height)
          && historyItems.get(index).corner.equals(corner)) {
        HistoryItem item = new HistoryItem();
        item.address = address;
        item.code = code;
        item.height = height;
        item.corner = corner;
        historyItems.set(index, item);
        replaced = true;
      }

      if (historyItems.get(index).code.equals("") && emptySlot == -1) {
        emptySlot = index;
      }
    }

    if (!replaced) {
      HistoryItem item = new HistoryItem();
      item.address = address;
      item.code = code;
      item.height = height;
      item.corner = corner;
      List<HistoryItem> list = historyItems;
      if (emptySlot != -1) {
        list.set(emptySlot, item);
      } else {
        list.add(item);
      }
    }

    EncryptedSharedPreferences.EncryptedEditor editor = prefs.edit();
    editor.putEncryptedInt("hist_elem", historyItems.size());
    editor.apply();

    for (int index = 0; index < historyItems.size(); ++index) {
      editor = prefs.edit();
      editor.putEncryptedString("dir" + index, historyItems.get(index).address);
      editor.apply();
      editor = prefs.edit();
      editor.putEncryptedString("cod" + index, historyItems.get(index).code);
      editor.apply();
      editor = prefs.edit();
      editor.putEncryptedString("alt" + index, historyItems.get(index).height);
      editor.apply();
      editor = prefs.edit();
      editor.putEncryptedString("esq" + index, historyItems.get(index).corner);
      editor.apply();
    }

  }

  /**
   * Returns seconds since the stored verification, or 0 when none is stored, and also loads the
   * stored number into verifyNumber as a side effect.
   */
  public static long getVerificationAge() {
    EncryptedSharedPreferences prefs = EncryptedSharedPreferences.create(appContext, "CliSrv", 0);
    long verifiedAt = prefs.getLong("ultVerif", 0L);
    verifyNumber = prefs.getString("ultNumero", "");
    return verifiedAt == 0L ? 0L : toSeconds(now() - verifiedAt);
  }

  /**
   * True once 10 or more whole seconds have passed since the last QP,R, and always at start
   * because lastOrderListTime begins at 0.
   */
  public static boolean isOrderListStale() {
    return toSeconds(now() - lastOrderListTime) >= 10L;
  }

  /**
   * True once 5 whole seconds have passed since the last position request.
   */
  public static boolean isMobilePositionDue() {
    return toSeconds(now() - lastTickTime) >= 5L;
  }

  // Returns false when the connection should be dropped after repeated unanswered sends.
  static synchronized boolean checkCommandTimeout() {
    boolean keepConnection = true;
    // An empty head slot means nothing to send; returning true keeps the connection.
    if (pendingCommands[0].retriesLeft <= 0) {
      return true;
    }
    if (pendingCommands[0].getTime() == 0L) {
      updateFirstTimestamp();
    }
    // Every 10 seconds the head command loses one retry and its stamp is cleared, so the next
    // writer pass resends it; Math.abs keeps a clock moved backwards from stalling this. With the
    // default six retries it is sent six times, about one minute in all.
    if (Math.abs(toSeconds(now() - pendingCommands[0].getTime())) >= 10L) {
      pendingCommands[0].retriesLeft--;
      pendingCommands[0].setTime(0L);
      pendingCommands[0].sentCount++;
      // Example: with alertThreshold 3, the third and sixth timeouts return false, and the writer
      // then closes the connection.
      if (alertThreshold > 0 && pendingCommands[0].sentCount % alertThreshold == 0) {
        keepConnection = false;
      }

      // On the last timeout the failure is reported and the slot removed, so the next command
      // moves to the head.
      if (pendingCommands[0].retriesLeft == 0) {
        handleCancelError(pendingCommands[0].getKey());
        removeCommandAt(0);
      }
    }

    return keepConnection;
  }

  private boolean isStarted() {
    return this.getPref("isStarted", "FALSE")
        .equals("TRUE");
  }

  /**
   * Resumes a connection only when the persisted flag says the service was running, which covers a
   * restart by the system.
   */
  private void restoreState() {
    if (this.isStarted()) {
      this.resetSessionStatus();
      this.onDisconnect();
      this.startConnection();
    }

  }

  /**
   * Fills every slot with an empty command only when slot 0 is missing, so repeated calls keep
   * queued commands.
   */
  static void initCommandQueue() {
    if (pendingCommands == null) {
      pendingCommands = new PendingCommand[50];
    }

    if (pendingCommands[0] == null) {
      for (int index = 0; index < 50; ++index) {
        pendingCommands[index] = new PendingCommand();
      }

    }
  }

  /**
   * Copies field by field rather than references, so both positions hold separate PendingCommand
   * objects afterwards.
   */
  static void copyCommand(int from, int to) {
    pendingCommands[to].setKey(pendingCommands[from].getKey());
    pendingCommands[to].setText(pendingCommands[from].getText());
    pendingCommands[to].retriesLeft = pendingCommands[from].retriesLeft;
    pendingCommands[to].sentCount = pendingCommands[from].sentCount;
    pendingCommands[to].setTime(pendingCommands[from].getTime());
  }

  /**
   * Accepts an optional minus sign, digits and an optional decimal part: "-12.5" is numeric, while
   * "1e3", "12." and "" are not.
   */
  public static boolean isNumeric(String text) {
    return text.matches("-?\\d+(\\.\\d+)?");
  }

  private synchronized void onKeepAlive() {
  }

  /**
   * Resets only the local origin fields; nothing is sent to the server.
   */
  public static void clearPassengerFields() {
    originStreetCode = "";
    originHeight = "";
    originCornerCode = "";
    originAddress = "";
    repeatedOrder = "";
    estimatedDelay = "";
    addressNotice = "";
    originLat = "";
    originLng = "";
    errorMessage = "";
    errorCode = "";
    errorDetail = "";
  }

  /**
   * A zero stamp makes getVerificationAge return 0 and isVerificationExpired return true; commit
   * writes at once rather than in the background.
   */
  public static void clearVerification() {
    EncryptedSharedPreferences.EncryptedEditor editor = EncryptedSharedPreferences.create(appContext,
        "CliSrv", 0).edit();
    editor.putEncryptedLong("ultVerif", 0L);
    editor.commit();
  }

  private void logDebug(String message) {
  }

  /**
   * Both the key and the default pass through ActivityHelper.encode before lookup and the stored
   * value through decode, so every value written by setPref must be read back here.
   */
  public String getPref(String key, String defaultValue) {
    return ActivityHelper.decode(
        this.preferences.getString(ActivityHelper.encode(key), ActivityHelper.encode(defaultValue)));
  }

  public void setPref(String key, String value) {
    EncryptedSharedPreferences.EncryptedEditor editor = this.preferences.edit();
    editor.putEncryptedString(ActivityHelper.encode(key), ActivityHelper.encode(value));
    editor.apply();
  }

  /**
   * Parses the text as the query of a dummy URL; for example, "D=abc&x=1" with name D gives "abc",
   * and a missing parameter gives "".
   */
  String getQueryParam(String query, String name) {
    String value = Uri.parse("http://localhost?" + query).getQueryParameter(name);
    return value == null ? "" : value;
  }

  /**
   * Bit 1 makes the notification insistent and auto-cancelling, bit 2 makes it ongoing and not
   * clearable, bit 4 adds auto-cancel, bit 8 makes it silent; every call in this class passes 0.
   */
  public NotificationManager buildNotification(String title, String text, int flags, int id,
      PendingIntent intent) {
    NotificationManager manager =
        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationCompat.Builder builder = this.createNotificationBuilder(title, text, intent, (flags & 8) > 0);
    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    Notification notification = builder.build();
    if ((flags & 1) > 0) {
      notification.flags |= Notification.FLAG_INSISTENT;
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
    }

    if ((flags & 2) > 0) {
      // This assigns rather than adds, so with bit 2 any earlier flags, including those from bit
      // 1, are replaced.
      notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
    }

    if ((flags & 4) > 0) {
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
    }

    manager.notify(id, notification);
    return manager;
  }

  /**
   * Creates the channel before building so the channel id exists on API 26 and later; a silent
   * builder gets no sound at all.
   */
  public NotificationCompat.Builder createNotificationBuilder(String title, String text, PendingIntent intent,
      boolean silent) {
    this.createChannel();
    Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), "gael_clientes_mv");
    builder.setSmallIcon(this.notificationIcon());
    builder.setContentTitle(title);
    builder.setContentText(text);
    builder.setContentIntent(intent);
    if (!silent) {
      if (this.customTone.length() > 0) {
        builder.setSound(Uri.parse(this.customTone));
      } else {
        builder.setSound(defaultSound);
      }
    }

    // customTone is consumed by this one notification; later notifications fall back to the
    // default sound unless a tone is set again.
    this.customTone = "";
    return builder;
  }

  /**
   * Sets appContext first because static helpers reached from here need it; then decodes the line
   * and branches: replies go to handleResponse, QK is answered with RK, a repeat of the last
   * message gets the last reply again, and other requests are handled below.
   */
  public void handleMessage(String message) {
    String decoded = message;
    appContext = this;
    int index = 0;
    if (message.length() > 0 && message.charAt(0) == 'A' && encodeMessages) {
      decoded = ActivityHelper.decode(message.substring(1));
    }

    if (decoded.length() == 0) {
      return;
    }

    if (!encodeMessages) {
      StringBuilder builder = new StringBuilder();

      for (int position = 0; position < decoded.length(); ++position) {
        builder.append(ActivityHelper.mapChar(decoded.charAt(position)));
      }

      decoded = builder.toString();
    }

    Locale locale = Locale.US;
    // Any line starting with R, in either case, is a reply to one of our commands; its second
    // field is the echoed sequence number.
    if (decoded.toUpperCase(locale).charAt(0) == 'R') {
      String replyId = this.getField(decoded, 1).toUpperCase(locale);
      if (replyId.length() > 0) {
        this.handleResponse(decoded);

        // Example: reply RP,7,C,OK is handled, then every queued command whose text has 7 as
        // second field is removed; the scan stops at the first free slot.
        while (index < 50) {
          if (pendingCommands[index].retriesLeft == 0) {
            return;
          }

          if (this.getField(pendingCommands[index].getText(), 1)
              .toUpperCase(Locale.US)
              .equals(replyId)) {
            removeCommandAt(index);
            continue;
          }
          index++;
        }
      }
      return;
    }

    // QK is the server's keep-alive probe; the RK answer is queued without touching the duplicate
    // tracking.
    if (this.getField(decoded, 0).toUpperCase(locale).equals("QK")) {
      queueMessage("RK");
      return;
    }

    // A repeated message means the server did not get our reply, so it is resent without running
    // the handler twice.
    if (decoded.equals(this.lastMessage)) {
      queueMessage(this.lastReplyText);
      return;
    }

    this.lastReply = this.getField(decoded, 1);
    this.lastMessage = decoded;
    String line = decoded.replace("\n", "");
    // A server push with the auth code: it is stored and persisted before the acknowledgment, and
    // the verification screens are told through act.verif2.ok.
    if (this.getField(line, 0).toUpperCase(locale).equals("QR")
        && this.getField(line, 2).toUpperCase(locale).equals("V")
        && this.getField(line, 3).toUpperCase(locale).equals("OK")) {
      setAuthCode(this.getField(line, 4));
      this.persistAuthCode();
      this.sendReply("RR," + this.lastReply + ",V,OK");
      this.broadcast(new Intent("act.verif2.ok"));
      return;
    }

    if (this.getField(line, 0).toUpperCase(locale).equals("QN")) {
      // Mobile assigned: field 3 is the order's address text and field 4 the mobile; the
      // acknowledgment goes out even when the notification is turned off.
      if (this.getField(line, 2).toUpperCase(locale).equals("N")) {
        if (notifyAssigned) {
          PendingIntent pending = PendingIntent.getActivity(this, 0, new Intent(this, Act_pedidos.class), 0);
          String text = "El m\u00f3vil " + this.getField(line, 4) + " fue asignado a " +
              this.getField(line, 3);
          // The assignment tone preference is used only when speech is off; with speech on the
          // default sound plays and the text is spoken.
          if (this.ttsEngine == null) {
            this.customTone = this.preferences.getString("Tono_Asignado", "");
          }

          this.buildNotification("M\u00f3vil asignado", text, 0, 1, pending);
          if (this.ttsEngine != null) {
            this.speakText(text);
          }

          this.broadcast(new Intent("act.mensaje"));
        }

        this.sendReply("RN," + this.lastReply + ",N,OK");
        return;
      }

      // Mobile arriving: same flow as the assignment, with the arrival tone and the spoken text
      // prefixed by "Atención: ".
      if (this.getField(line, 2).toUpperCase(locale).equals("D")) {
        if (notifyArriving) {
          PendingIntent pending = PendingIntent.getActivity(this, 0, new Intent(this, Act_pedidos.class), 0);
          String text = "El m\u00f3vil " + this.getField(line, 4) + " est\u00e1 llegando a " +
              this.getField(line, 3);
          if (this.ttsEngine == null) {
            this.customTone = this.preferences.getString("Tono_Domicilio", "");
          }

          this.buildNotification("El m\u00f3vil ya est\u00e1 llegando", text, 0, 1, pending);
          if (this.ttsEngine != null) {
            this.speakText("Atenci\u00f3n: " + text);
          }

          this.broadcast(new Intent("act.mensaje"));
        }

        this.sendReply("RN," + this.lastReply + ",D,OK");
        return;
      }

      // Any other QN subtype is answered with "?" and processing continues with the QZ check
      // below.
      this.sendReply("RN," + this.lastReply + ",?");
    }

    if (this.getField(line, 0).toUpperCase(locale).equals("QZ")) {
      // QZ,A stalls the session: after the acknowledgment, shouldPause starts returning true 30
      // seconds later, or at once without a network, unless a new user request calls
      // restartIfStalled first.
      if (this.getField(line, 2).toUpperCase(locale).equals("A")) {
        this.sendReply("RZ," + this.lastReply + ",A,OK");
        if (!stalled) {
          stallStart = now();
          stalled = true;
        }

        return;
      }

      this.sendReply("RZ," + this.lastReply + ",?");
    }
  }

  public void onSessionEnd() {
  }

  /**
   * photoData is first decoded with ActivityHelper.decodeText, then treated as a query string
   * whose D parameter becomes the stored photo; the result is also saved in the preferences.
   */
  void extractPhotoData() {
    photoData = this.getQueryParam(photoData = ActivityHelper.decodeText(photoData), "D");
    EncryptedSharedPreferences.EncryptedEditor editor = this.preferences.edit();
    editor.putEncryptedString("_act_pedidos_foto", photoData);
    editor.apply();
  }

  /**
   * Clears the list before parsing, so a failure leaves it empty or holding only the rows read so
   * far; text fields are URL-decoded as UTF-8 and fv is a packed date handled by unpackDate.
   */
  void parseTripList(String json) {
    detailItems.clear();
    commentText = "";

    try {
      JSONObject root = new JSONObject(json);
      root.optInt("mint");
      root.optInt("maxt");
      commentText = URLDecoder.decode(root.optString("calif_notas"), "UTF-8");
      JSONArray rows = root.optJSONArray("r");

      // A missing "r" array makes rows null; the resulting exception is caught below and the list
      // stays empty.
      for (int index = 0; index < rows.length(); ++index) {
        DetailItem item = new DetailItem();
        JSONObject row = rows.optJSONObject(index);
        item.tripId = row.optLong("vr");
        item.address = URLDecoder.decode(row.optString("d"), "UTF-8");
        item.mobile = row.optString("m");
        item.vehicle = URLDecoder.decode(row.optString("md"), "UTF-8");
        item.driver = URLDecoder.decode(row.optString("ch"), "UTF-8");
        item.date = unpackDate(row.optLong("fv"));
        // Only a c value of exactly 1 marks a trip as rated.
        item.rated = row.optLong("c") == 1L;
        detailItems.add(item);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Values change only when the decoded JSON has v and loc both equal to 1; otherwise the previous
   * locality settings stay, and the labels default to "Localidad".
   */
  void parseLocalityData(String data) {
    String decoded = ActivityHelper.decodeText(data);

    try {
      JSONObject root = new JSONObject(decoded);
      if (root.optInt("v", 0) == 1 && root.optInt("loc", 0) == 1) {
        localityLabel = root.optString("lstr", "Localidad");
        localityPrefix = root.optString("lselstr", "Localidad") + ": ";
        localityData = root.optJSONArray("locdata");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  /**
   * Field 1 of every reply is the sequence number, so the type is read from fields 0 and 2 and the
   * status from field 3.
   */
  void handleResponse(String response) {
    Locale locale = Locale.US;
    if (this.getField(response, 0).toUpperCase(locale).equals("RD")) {
      if (this.getField(response, 2).toUpperCase(locale).equals("V")) {
        if (this.getField(response, 3).toUpperCase(locale).equals("OK")) {
          addressCheckResult = 1;
          // For an OK address check, fields 4 to 12 hold street code, height, address text,
          // repeated-order info, delay, notice, corner code, latitude and longitude.
          originStreetCode = this.getField(response, 4);
          originHeight = this.getField(response, 5);
          originAddress = this.getField(response, 6);
          repeatedOrder = this.getField(response, 7);
          estimatedDelay = this.getField(response, 8);
          addressNotice = this.getField(response, 9);
          originCornerCode = this.getField(response, 10);
          originLat = this.getField(response, 11);
          originLng = this.getField(response, 12);
        } else if (this.getField(response, 3).toUpperCase(locale).equals("ERR1")) {
          addressCandidates.clear();
          // ERR1 carries candidate addresses: field 4 is the count and field 5 the stride, with
          // records from field 6. Example: count 2 and stride 3 read records at fields 6-8 and
          // 9-11; a stride below 3 reads none but still sets result 3.
          int count = isNumeric(this.getField(response, 4)) ? Integer.parseInt(this.getField(response, 4)) : 0;
          int stride;
          if (isNumeric(this.getField(response, 5))) {
            stride = Integer.parseInt(this.getField(response, 5));
          } else {
            stride = 0;
          }

          if (stride >= 3) {
            for (int index = 0; index < count; ++index) {
              HistoryItem item = new HistoryItem();
              int offset = index * stride;
              item.address = this.getField(response, offset + 6);
              item.code = this.getField(response, offset + 1 + 6);
              item.height = this.getField(response, offset + 2 + 6);
              addressCandidates.add(item);
            }
          }

          addressCheckResult = 3;
        } else if (this.getField(response, 3).toUpperCase(locale).equals("BAD")) {
          addressCheckResult = 4;
          errorCode = this.getField(response, 4);
          errorDetail = this.getField(response, 5);
        } else if (this.getField(response, 3).toUpperCase(locale).equals("LOCKED")) {
          addressCheckResult = 5;
          errorMessage = this.getField(response, 4);
        } else {
          addressCheckResult = 2;
        }
        return;
      }

      if (this.getField(response, 2).toUpperCase(locale).equals("S")) {
        if (this.getField(response, 3).toUpperCase(locale).equals("OK")) {
          streetSuggestions.clear();
          // Same layout as the ERR1 candidates. With a stride of 5 or more, each record also has
          // notes and a description: for stride 5 the second record has name 11, code 12,
          // reference flag 13, notes 14 and description 15.
          int count = isNumeric(this.getField(response, 4)) ? Integer.parseInt(this.getField(response, 4)) : 0;
          int stride;
          if (isNumeric(this.getField(response, 5))) {
            stride = Integer.parseInt(this.getField(response, 5));
          } else {
            stride = 0;
          }

          if (stride >= 3) {
            for (int index = 0; index < count; ++index) {
              Address address = new Address();
              int offset = index * stride;
              address.setName(this.getField(response, offset + 6));
              address.setCode(this.getField(response, offset + 1 + 6));
              // Only a flag of exactly "1" marks a reference point.
              address.setReference(this.getField(response, offset + 2 + 6).equals("1"));
              if (stride >= 5) {
                address.setNotes(this.getField(response, offset + 3 + 6));
                offset += 4;
                address.setDescription(this.getField(response, offset + 6));
              }

              streetSuggestions.add(address);
            }

            suggestionResult = 1;
          }
        } else {
          suggestionResult = 2;
        }
        return;
      }

      if (this.getField(response, 2).toUpperCase(locale).equals("D")) {
        dispatchError = "";
        if (this.getField(response, 3).toUpperCase(locale).equals("OK")) {
          dispatchResult = 1;
        } else if (this.getField(response, 3).toUpperCase(locale).equals("ERR1")) {
          dispatchError = this.getField(response, 4);
          dispatchResult = 3;
        } else {
          dispatchResult = 2;
        }
        return;
      }
    }

    if (this.getField(response, 0).toUpperCase(locale).equals("RC")) {
      if (this.getField(response, 2).toUpperCase(locale).equals("L")) {
        // Status 1 and status 2 are checked separately; status 2 carries the encoded trip list in
        // field 4.
        if (this.getField(response, 3).toUpperCase(locale).equals("1")) {
          tripListResult = 1;
        }

        if (this.getField(response, 3).toUpperCase(locale).equals("2")) {
          this.parseTripList(ActivityHelper.decodeText(this.getField(response, 4)));
          tripListResult = 2;
          now();
        }
      }

      if (this.getField(response, 2).toUpperCase(locale).equals("I")) {
        ratingInfo = ActivityHelper.decodeText(this.getField(response, 3));
      }

      // Rating outcome: 1 and 2 each raise their own broadcast, and ratingPending is cleared for
      // any result.
      if (this.getField(response, 2).toUpperCase(locale).equals("C")) {
        String result = this.getField(response, 3);
        ratingPending = false;
        if (result.equals("1")) {
          this.broadcast(new Intent("act.calif2.procesar.ok"));
        }

        if (result.equals("2")) {
          this.broadcast(new Intent("act.calif2.procesar.fallo"));
        }
      }
    }

    if (this.getField(response, 0).toUpperCase(locale).equals("RL")) {
      // A successful login also carries the encoded locality settings in field 3.
      if (this.getField(response, 2).toUpperCase(locale).equals("OK")) {
        loggedIn = true;
        this.parseLocalityData(this.getField(response, 3));
        return;
      }

      // The server rejected the stored identity, so it is erased both in memory and in the
      // preferences, and verification restarts from state 0.
      if (this.getField(response, 2).toUpperCase(locale).equals("BADID")) {
        loggedIn = false;
        verifyState = 0;
        setAuthCode("");
        this.persistAuthCode();
        return;
      }

      // The session is not logged in; field 3 holds the update URL for the screens to show.
      if (this.getField(response, 2).toUpperCase(locale).equals("UPDATE")) {
        loggedIn = false;
        updateUrl = this.getField(response, 3);
        return;
      }
    }

    // RP,R OK: field 4 is the count and field 5 the stride, with records from field 6. Example:
    // with stride 8 the second record's id is at field 14 and its driver at 21.
    if (this.getField(response, 0).toUpperCase(locale).equals("RP")) {
      if (this.getField(response, 2).toUpperCase(locale).equals("R")) {
        if (this.getField(response, 3).toUpperCase(locale).equals("OK")) {
          orderItems.clear();

          try {
            int count = Integer.parseInt(this.getField(response, 4));
            int stride = Integer.parseInt(this.getField(response, 5));

            for (int index = 0; index < count; ++index) {
              OrderItem item = new OrderItem();
              int offset = index * stride + 6;
              item.id = this.getField(response, offset);
              item.address = this.getField(response, offset + 1);
              item.mobile = this.getField(response, offset + 2);
              // A non-numeric elapsed time throws, which ends parsing and keeps only the orders
              // read so far.
              item.elapsedSeconds = Long.parseLong(this.getField(response, offset + 3));
              item.lat = 0L;
              item.lng = 0L;
              if (isNumeric(this.getField(response, offset + 4))) {
                item.lat = Long.parseLong(this.getField(response, offset + 4));
              }

              if (isNumeric(this.getField(response, offset + 5))) {
                item.lng = Long.parseLong(this.getField(response, offset + 5));
              }

              item.mobileInfo = this.getField(response, offset + 6);
              item.driver = this.getField(response, offset + 7);
              orderItems.add(item);
            }
          } catch (Exception e) {
          }
        }

        // The flag and the broadcast fire for any RP,R reply, so listeners refresh even after a
        // failed parse.
        ordersChanged = true;
        this.broadcast(new Intent("act.pedidos.cambiado"));
        return;
      }

      if (this.getField(response, 2).toUpperCase(locale).equals("D")) {
        if (this.getField(response, 3).toUpperCase(locale).equals("OK")) {
          dispatchResult = 1;
        } else {
          dispatchResult = 2;
          if (this.getField(response, 3).toUpperCase(locale).equals("ERR1")) {
            dispatchResult = 3;
          }
        }
        return;
      }

      if (this.getField(response, 2).toUpperCase(locale).equals("C")) {
        if (this.getField(response, 3).toUpperCase(locale).equals("OK")) {
          cancelResult = 1;
        } else if (this.getField(response, 3).toUpperCase(locale).equals("STRERR")) {
          cancelErrorMessage = this.getField(response, 4);
          cancelResult = 3;
        } else {
          cancelResult = 2;
        }
        return;
      }

      if (this.getField(response, 2).toUpperCase(locale).equals("DM")) {
        if (this.getField(response, 3).toUpperCase(locale).equals("OK")) {
          try {
            // Field 5 is the order id; the order is created if it was not listed, and a bad
            // coordinate leaves the earlier fields already set.
            OrderItem item = findOrCreateOrder(this.getField(response, 5));
            item.mobileInfo = this.getField(response, 6);
            item.mobileLat = Long.parseLong(this.getField(response, 7));
            item.mobileLng = Long.parseLong(this.getField(response, 8));
          } catch (Exception e) {
          }
        }
        return;
      }

      // A refusal sets 1, a good reply 0 and a parse failure 2, so requestMobilePosition is no
      // longer blocked by the 255 mark.
      if (this.getField(response, 2).toUpperCase(locale).equals("DP")) {
        if (!this.getField(response, 3).toUpperCase(locale).equals("OK")) {
          displayState = 1;
        } else {
          try {
            String orderId = this.getField(response, 4);
            OrderItem item = findOrCreateOrder(orderId);
            item.id = orderId;
            item.mobile = this.getField(response, 5);
            item.mobileLat = 0L;
            item.mobileLng = 0L;
            if (isNumeric(this.getField(response, 6))) {
              item.mobileLat = Long.parseLong(this.getField(response, 6));
            }

            if (isNumeric(this.getField(response, 7))) {
              item.mobileLng = Long.parseLong(this.getField(response, 7));
            }

            displayState = 0;
          } catch (Exception e) {
            displayState = 2;
            this.logError("Error procesando datos del movil actual: " + e.toString());
          }
        }
        return;
      }

      // Field 5 holds the photo data, which extractPhotoData unpacks; photoPending then tells the
      // screens that an unseen photo exists.
      if (this.getField(response, 2).toUpperCase(locale).equals("F")) {
        if (this.getField(response, 3).toUpperCase(locale).equals("OK")) {
          photoData = this.getField(response, 5);
          this.extractPhotoData();
          photoShown = false;
          photoPending = true;
        }
        return;
      }
    }

    if (this.getField(response, 0).toUpperCase(locale).equals("RR")) {
      if (this.getField(response, 2).toUpperCase(locale).equals("R")) {
        // A non-OK verification request clears the stored stamp so it counts as expired, and field
        // 4 is turned into text through ActivityHelper.decodeBytes.
        String result = verifyResult = this.getField(response, 3).toUpperCase(locale);
        verifyDetail = "";
        if (!result.equals("OK")) {
          clearVerification();
          verifyDetail = new String(
              ActivityHelper.decodeBytes(this.getField(response, 4).toUpperCase(locale)));
          this.broadcast(new Intent("act.verif2.fallo.detalles"));
        }
      }

      if (this.getField(response, 2).toUpperCase(locale).equals("V")) {
        if (this.getField(response, 3).toUpperCase(locale).equals("OK")) {
          setAuthCode(this.getField(response, 4));
          this.persistAuthCode();
          return;
        }

        if (this.getField(response, 3).toUpperCase(locale).equals("BAD")) {
          setAuthCode("");
          this.persistAuthCode();
          verifyState = 3;
          return;
        }

        // Any non-OK, non-BAD answer also erases the stored code; ERR sets state 4 and all other
        // answers set 0.
        boolean isError = this.getField(response, 3).toUpperCase(locale).equals("ERR");
        setAuthCode("");
        this.persistAuthCode();
        if (isError) {
          verifyState = 4;
          return;
        }
        verifyState = 0;
      }
    }

    if (this.getField(response, 0).toUpperCase(locale).equals("RZ")) {
      if (this.getField(response, 2).toUpperCase(locale).equals("SP")) {
        // Coordinates and name are always taken; the street, height and corner codes replace the
        // queried values only when the server sends them non-empty.
        if (this.getField(response, 3).toUpperCase(locale).equals("OK")) {
          destinationState = 0;
          destinationLat = this.getField(response, 4);
          destinationLng = this.getField(response, 5);
          destinationName = this.getField(response, 6);
          if (this.getField(response, 7).length() > 0) {
            destinationStreetCode = this.getField(response, 7);
          }

          if (this.getField(response, 8).length() > 0) {
            destinationHeight = this.getField(response, 8);
          }

          if (this.getField(response, 9).length() > 0) {
            destinationCornerCode = this.getField(response, 9);
          }
          return;
        }

        destinationState = 1;
        return;
      }

      // The M and C forms both set price and note, from fields 4 and 5.
      if (this.getField(response, 2).toUpperCase(locale).equals("P")) {
        if (this.getField(response, 3).toUpperCase(locale).equals("M")) {
          quotePrice = Float.parseFloat(this.getField(response, 4));
          quoteNote = ActivityHelper.decodeText(this.getField(response, 5));
          return;
        }

        if (this.getField(response, 3).toUpperCase(locale).equals("C")) {
          quotePrice = Float.parseFloat(this.getField(response, 4));
          quoteNote = ActivityHelper.decodeText(this.getField(response, 5));
          return;
        }
      }

      if (this.getField(response, 2).toUpperCase(locale).equals("PA")) {
        if (this.getField(response, 3).toUpperCase(locale).equals("OK")) {
          panelText = "";
          // The panel text is kept only for type G; panelCount stays 0 when field 6 is empty or
          // "0".
          if (this.getField(response, 4).toUpperCase(locale).equals("G")) {
            panelText = this.getField(response, 5);
          }

          panelCount = 0;
          if (this.getField(response, 6).length() > 0
              && !this.getField(response, 6).toUpperCase(locale).equals("0")) {
            panelCount = Integer.parseInt(this.getField(response, 6));
          }

          quoteServiceState = 0;
          return;
        }

        quoteServiceMessage = ActivityHelper.decodeText(this.getField(response, 4));
        quoteServiceState = 1;
      }
    }
  }

  // Normalizes abbreviations, amounts, times and dates into words the speech engine reads well.
  public void speakText(String text) {
    // Returns without speaking while the engine is missing, which includes the 300 ms before
    // TtsInitTask creates it.
    if (this.ttsEngine == null) {
      return;
    }
    if (text == null) {
      return;
    }
    String cleaned = text.toLowerCase(Locale.getDefault()).replace("\"", " ");
    String spoken = "";

    while (true) {
      // Removes bracketed clock stamps such as (12:05:33) before the general bracket removal would
      // leave their digits behind.
      Matcher matcher = Pattern.compile("\\(\\d{1,2}\\:\\d{1,2}\\:\\d{1,2}\\)").matcher(cleaned);
      if (!matcher.find()) {
        break;
      }
      cleaned = cleaned.replace(matcher.group(0), "");
    }

    while (true) {
      // Runs of 11 or more digits are dropped so long numbers are not read out.
      Matcher matcher = Pattern.compile("\\d{11,}").matcher(cleaned);
      if (!matcher.find()) {
        break;
      }
      cleaned = cleaned.replace(matcher.group(0), "");
    }

    // Must run before the date pass, so that 1/2 is spoken as "media" and not taken for a date.
    String expanded = cleaned.replace("(", " ").replace(")", " ").replace("!", "").replace("c/", "con ")
        .replace("p/", "para ").replace("1/2", "media").replace("*", "");
    String replacement = "buenos aires";
    String normalized = expanded.replace("bs. as", "buenos aires").replace("bs.as.", "buenos aires");
    String target = "bs as";

    // The first pass only replaces "bs as"; each later pass replaces the amount found by the
    // previous pass. Example: "$ 150,50" becomes "150 pesos con 50 centavos " and "$80" becomes
    // "80 pesos ".
    while (true) {
      normalized = normalized.replace(target, replacement);
      Matcher matcher = Pattern.compile("\\$(\\s*)(\\d+)((\\.|\\,)*)(\\d*)").matcher(normalized);
      if (!matcher.find()) {
        break;
      }

      replacement = matcher.group(2) + " pesos ";
      if (matcher.group(5) != null && matcher.group(5).length() > 0) {
        replacement = replacement + "con " + matcher.group(5) + " centavos ";
      }

      target = matcher.group(0);
    }

    while (true) {
      // Example: "21:30 hs" becomes "21 horas 30 minutos ", "9.00 hs" becomes "9 horas en punto "
      // and "8 hs" becomes "8 horas ".
      Matcher matcher = Pattern.compile("(\\d{1,2})(((\\:)|(\\.))(\\d{1,2})){0,1}(\\s)(hs)").matcher(normalized);
      if (!matcher.find()) {
        break;
      }

      String hours = matcher.group(1) + " horas ";
      if (matcher.group(6) != null) {
        if (Integer.parseInt(matcher.group(6)) > 0) {
          hours = hours + matcher.group(6) + " minutos ";
        } else {
          hours = hours + "en punto ";
        }
      }

      normalized = normalized.replace(matcher.group(0), hours);
    }

    while (true) {
      // Day/month pairs within range become spoken dates, for example "25/12" becomes "25 de
      // diciembre "; out-of-range pairs such as "40/3" become "40 3".
      Matcher matcher = Pattern.compile("(\\d{1,2})\\/(\\d{1,2})").matcher(normalized);
      if (!matcher.find()) {
        break;
      }

      try {
        if (Integer.parseInt(matcher.group(1)) <= 31) {
          if (Integer.parseInt(matcher.group(2)) <= 12) {
            String date = matcher.group(1) + " de ";
            if (Integer.parseInt(matcher.group(2)) == 1) {
              date = date + "enero ";
            }

            if (Integer.parseInt(matcher.group(2)) == 2) {
              date = date + "febrero ";
            }

            if (Integer.parseInt(matcher.group(2)) == 3) {
              date = date + "marzo ";
            }

            if (Integer.parseInt(matcher.group(2)) == 4) {
              date = date + "abril ";
            }

            if (Integer.parseInt(matcher.group(2)) == 5) {
              date = date + "mayo ";
            }

            if (Integer.parseInt(matcher.group(2)) == 6) {
              date = date + "junio ";
            }

            if (Integer.parseInt(matcher.group(2)) == 7) {
              date = date + "julio ";
            }

            if (Integer.parseInt(matcher.group(2)) == 8) {
              date = date + "agosto ";
            }

            if (Integer.parseInt(matcher.group(2)) == 9) {
              date = date + "septiembre ";
            }

            if (Integer.parseInt(matcher.group(2)) == 10) {
              date = date + "octubre ";
            }

            if (Integer.parseInt(matcher.group(2)) == 11) {
              date = date + "noviembre ";
            }

            if (Integer.parseInt(matcher.group(2)) == 12) {
              date = date + "diciembre ";
            }

            normalized = normalized.replace(matcher.group(0), date);
            continue;
          }
        }
        normalized = normalized.replace(matcher.group(0), matcher.group(1) + " " + matcher.group(2));
        continue;
      } catch (Exception e) {
      }
      break;
    }

    // Commas become spaces here, after the amounts were already converted, so "150,50" no longer
    // needs them; the text has no quotes left, so the split is on plain spaces.
    String[] words = normalized.replace(",", " ").replace("  ", " ").split(" (?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);

    for (int index = 0; index < words.length; index++) {
      words[index] = words[index].replace("della", "dela");
      words[index] = words[index].replace("delle", "dele");
      words[index] = words[index].replace("elli", "eli");
      words[index] = words[index].replace("maria", "mar\u00eda");
      words[index] = words[index].replace("nautica", "n\u00e1utica");
      words[index] = words[index].replace("nautico", "n\u00e1utico");
      words[index] = words[index].replace("prog.", "programado");
      // The whole-name replacement must come before the "wi" rule, which would otherwise turn the
      // same name into something else.
      words[index] = words[index].replace("william", "g\u00fciliam");
      words[index] = words[index].replace("wi", "g\u00fci");
      words[index] = words[index].replace("\u00aa", "\u00ba");
      if (words[index].equals("00")) {
        words[index] = "doblecero";
      }

      if (words[index].equals("q")) {
        words[index] = "que";
      }

      if (words[index].equals("x")) {
        words[index] = "por";
      }

      if (words[index].equals("xq")) {
        words[index] = "porque";
      }

      if (words[index].equals("w")) {
        words[index] = "doble ve";
      }

      if (words[index].equals("www")) {
        words[index] = "triple doble ve";
      }

      if (words[index].equals("b\u00ba")) {
        words[index] = "barrio";
      }

      if (words[index].equals("n\u00ba")) {
        words[index] = "n\u00famero";
      }

      if (words[index].equals("av") || words[index].equals("av.")) {
        words[index] = "avenida";
      }

      if (words[index].equals("baln") || words[index].equals("baln.")) {
        words[index] = "balneario";
      }

      if (words[index].equals("bv") || words[index].equals("bv.") || words[index].equals("boul.")) {
        words[index] = "bulevar";
      }

      if (words[index].equals("bvar") || words[index].equals("bvar.")) {
        words[index] = "bulevar";
      }

      if (words[index].equals("cia") || words[index].equals("cia.")) {
        words[index] = "compa\u00f1ia";
      }

      if (words[index].equals("diag") || words[index].equals("diag.")) {
        words[index] = "diagonal";
      }

      if (words[index].equals("esc") || words[index].equals("esc.")) {
        words[index] = "escuela";
      }

      if (words[index].equals("esq") || words[index].equals("esq.")) {
        words[index] = "esquina";
      }

      if (words[index].equals("estac") || words[index].equals("estac.")) {
        words[index] = "estacionamiento";
      }

      if (words[index].equals("gral") || words[index].equals("gral.")) {
        words[index] = "general";
      }

      if (words[index].equals("hnos") || words[index].equals("hnos.")) {
        words[index] = "hermanos";
      }

      if (words[index].equals("nro") || words[index].equals("nro.")) {
        words[index] = "n\u00famero";
      }

      if (words[index].equals("panad") || words[index].equals("panad.")) {
        words[index] = "panader\u00eda";
      }

      if (words[index].equals("prov") || words[index].equals("prov.")) {
        words[index] = "provincia";
      }

      if (words[index].equals("pcia") || words[index].equals("pcia.")) {
        words[index] = "provincia";
      }

      if (words[index].equals("sgo") || words[index].equals("sgo.")) {
        words[index] = "santiago";
      }

      if (words[index].equals("sgto") || words[index].equals("sgto.")) {
        words[index] = "sargento";
      }

      if (words[index].equals("sold") || words[index].equals("sold.")) {
        words[index] = "soldado";
      }

      if (words[index].equals("sta") || words[index].equals("sta.")) {
        words[index] = "santa";
      }

      if (words[index].equals("sto") || words[index].equals("sto.")) {
        words[index] = "santo";
      }

      if (words[index].equals("tte") || words[index].equals("tte.")) {
        words[index] = "teniente";
      }

      if (words[index].equals("adrian")) {
        words[index] = "adri\u00e1n";
      }

      if (words[index].equals("aguero")) {
        words[index] = "ag\u00fcero";
      }

      if (words[index].equals("albarracin")) {
        words[index] = "albarrac\u00edn";
      }

      if (words[index].equals("alen")) {
        words[index] = "al\u00e9n";
      }

      if (words[index].equals("alice")) {
        words[index] = "al\u00edce";
      }

      if (words[index].equals("alio")) {
        words[index] = "ali\u00f3";
      }

      if (words[index].equals("alvaro")) {
        words[index] = "\u00e1lvaro";
      }

      if (words[index].equals("aristobulo")) {
        words[index] = "arist\u00f3bulo";
      }

      if (words[index].equals("aragon")) {
        words[index] = "arag\u00f3n";
      }

      if (words[index].equals("araoz")) {
        words[index] = "ar\u00e1oz";
      }

      if (words[index].equals("arrue")) {
        words[index] = "arru\u00e9";
      }

      if (words[index].equals("azcuenaga")) {
        words[index] = "azcu\u00e9naga";
      }

      if (words[index].equals("bahia")) {
        words[index] = "bah\u00eda";
      }

      if (words[index].equals("batan")) {
        words[index] = "bat\u00e1n";
      }

      if (words[index].equals("balcon")) {
        words[index] = "balc\u00f3n";
      }

      if (words[index].equals("baston")) {
        words[index] = "bast\u00f3n";
      }

      if (words[index].equals("belen")) {
        words[index] = "bel\u00e9n";
      }

      if (words[index].equals("belgica")) {
        words[index] = "b\u00e9lgica";
      }

      if (words[index].equals("bolivar")) {
        words[index] = "bol\u00edvar";
      }

      if (words[index].equals("boulevard")) {
        words[index] = "bulevar";
      }

      if (words[index].equals("champagnat")) {
        words[index] = "champaniat";
      }

      if (words[index].equals("chapeaurouge")) {
        words[index] = "chaperush";
      }

      if (words[index].equals("canada")) {
        words[index] = "canad\u00e1";
      }

      if (words[index].equals("casteli")) {
        words[index] = "cast\u00e9li";
      }

      if (words[index].equals("colon")) {
        words[index] = "col\u00f3n";
      }

      if (words[index].equals("constitucion")) {
        words[index] = "constituci\u00f3n";
      }

      if (words[index].equals("construccion")) {
        words[index] = "construcci\u00f3n";
      }

      if (words[index].equals("cordoba")) {
        words[index] = "c\u00f3rdoba";
      }

      if (words[index].equals("czetz")) {
        words[index] = "sets";
      }

      if (words[index].equals("daireaux")) {
        words[index] = "der\u00f3";
      }

      if (words[index].equals("decile")) {
        words[index] = "dec\u00edle";
      }

      if (words[index].equals("dutto")) {
        words[index] = "duto";
      }

      if (words[index].equals("echeverria") || words[index].equals("etcheverria")) {
        words[index] = "echeverr\u00eda";
      }

      if (words[index].equals("esquiu")) {
        words[index] = "esqui\u00fa";
      }

      if (words[index].equals("fernandez")) {
        words[index] = "fern\u00e1ndez";
      }

      if (words[index].equals("ferre")) {
        words[index] = "ferr\u00e9";
      }

      if (words[index].equals("fournier")) {
        words[index] = "furnier";
      }

      if (words[index].equals("gascon")) {
        words[index] = "gasc\u00f3n";
      }

      if (words[index].equals("genova")) {
        words[index] = "g\u00e9nova";
      }

      if (words[index].equals("geronimo") || words[index].equals("jeronimo")) {
        words[index] = "ger\u00f3nimo";
      }

      if (words[index].equals("gianelli") || words[index].equals("gianeli")) {
        words[index] = "gian\u00e9li";
      }

      if (words[index].equals("gomez")) {
        words[index] = "g\u00f3mez";
      }

      if (words[index].equals("gonzalez")) {
        words[index] = "gonz\u00e1lez";
      }

      if (words[index].equals("guarani")) {
        words[index] = "guaran\u00ed";
      }

      if (words[index].equals("guemes")) {
        words[index] = "g\u00fcemes";
      }

      if (words[index].equals("guiraldes")) {
        words[index] = "g\u00fciraldes";
      }

      if (words[index].equals("hipolito")) {
        words[index] = "hip\u00f3lito";
      }

      if (words[index].equals("hernandez")) {
        words[index] = "hern\u00e1ndez";
      }

      if (words[index].equals("joaquin")) {
        words[index] = "joaqu\u00edn";
      }

      if (words[index].equals("jose")) {
        words[index] = "jos\u00e9";
      }

      if (words[index].equals("juarez")) {
        words[index] = "ju\u00e1rez";
      }

      if (words[index].equals("julian")) {
        words[index] = "juli\u00e1n";
      }

      if (words[index].equals("leguizamon")) {
        words[index] = "leguizam\u00f3n";
      }

      if (words[index].equals("libano")) {
        words[index] = "l\u00edbano";
      }

      if (words[index].equals("liniers")) {
        words[index] = "lini\u00e9rs";
      }

      if (words[index].equals("lopez")) {
        words[index] = "l\u00f3pez";
      }

      if (words[index].equals("magnasco")) {
        words[index] = "maniasco";
      }

      if (words[index].equals("maritima")) {
        words[index] = "mar\u00edtima";
      }

      if (words[index].equals("maritimo")) {
        words[index] = "mar\u00edtimo";
      }

      if (words[index].equals("marmol")) {
        words[index] = "m\u00e1rmol";
      }

      if (words[index].equals("maipu")) {
        words[index] = "maip\u00fa";
      }

      if (words[index].equals("martin")) {
        words[index] = "mart\u00edn";
      }

      if (words[index].equals("martinez")) {
        words[index] = "mart\u00ednez";
      }

      if (words[index].equals("medico")) {
        words[index] = "m\u00e9dico";
      }

      if (words[index].equals("mexico")) {
        words[index] = "m\u00e9jico";
      }

      if (words[index].equals("millan")) {
        words[index] = "mill\u00e1n";
      }

      if (words[index].equals("napoles")) {
        words[index] = "n\u00e1poles";
      }

      if (words[index].equals("neuquen")) {
        words[index] = "neuqu\u00e9n";
      }

      if (words[index].equals("nicolas")) {
        words[index] = "nicol\u00e1s";
      }

      if (words[index].equals("noemi")) {
        words[index] = "noem\u00ed";
      }

      if (words[index].equals("olavarria")) {
        words[index] = "olavarr\u00eda";
      }

      if (words[index].equals("olazabal")) {
        words[index] = "olaz\u00e1bal";
      }

      if (words[index].equals("ombu")) {
        words[index] = "omb\u00fa";
      }

      if (words[index].equals("ortiz")) {
        words[index] = "ort\u00edz";
      }

      if (words[index].equals("o'higgins")) {
        words[index] = "ojiguins";
      }

      if (words[index].equals("pellegrini")) {
        words[index] = "pelegrini";
      }

      if (words[index].equals("pehuajo")) {
        words[index] = "pehuaj\u00f3";
      }

      if (words[index].equals("payro")) {
        words[index] = "payr\u00f3";
      }

      if (words[index].equals("peru")) {
        words[index] = "per\u00fa";
      }

      if (words[index].equals("pigue")) {
        words[index] = "pig\u00fc\u00e9";
      }

      if (words[index].equals("piran")) {
        words[index] = "pir\u00e1n";
      }

      if (words[index].equals("platanos")) {
        words[index] = "pl\u00e1tanos";
      }

      if (words[index].equals("puan")) {
        words[index] = "pu\u00e1n";
      }

      if (words[index].equals("pueyrredon")) {
        words[index] = "puerred\u00f3n";
      }

      if (words[index].equals("rawson")) {
        words[index] = "rauson";
      }

      if (words[index].equals("rejon")) {
        words[index] = "rej\u00f3n";
      }

      if (words[index].equals("republica")) {
        words[index] = "rep\u00fablica";
      }

      if (words[index].equals("rio")) {
        words[index] = "r\u00edo";
      }

      if (words[index].equals("rios")) {
        words[index] = "r\u00edos";
      }

      if (words[index].equals("rodriguez")) {
        words[index] = "rodr\u00edguez";
      }

      if (words[index].equals("roldan")) {
        words[index] = "rold\u00e1n";
      }

      if (words[index].equals("saenz")) {
        words[index] = "s\u00e1enz";
      }

      if (words[index].equals("sanchez")) {
        words[index] = "s\u00e1nchez";
      }

      if (words[index].equals("schweitzer")) {
        words[index] = "su\u00e1izer";
      }

      if (words[index].equals("sebastian")) {
        words[index] = "sebasti\u00e1n";
      }

      if (words[index].equals("sheraton")) {
        words[index] = "y\u00e9raton";
      }

      if (words[index].equals("solis")) {
        words[index] = "sol\u00eds";
      }

      if (words[index].equals("suarez")) {
        words[index] = "su\u00e1rez";
      }

      if (words[index].equals("tambien")) {
        words[index] = "tambi\u00e9n";
      }

      if (words[index].equals("tecnico")) {
        words[index] = "t\u00e9cnico";
      }

      if (words[index].equals("tucuman")) {
        words[index] = "tucum\u00e1n";
      }

      if (words[index].equals("tuyu")) {
        words[index] = "tuy\u00fa";
      }

      if (words[index].equals("veronica")) {
        words[index] = "ver\u00f3nica";
      }

      if (words[index].equals("vertiz")) {
        words[index] = "v\u00e9rtiz";
      }

      if (words[index].equals("vignolo")) {
        words[index] = "viniolo";
      }

      if (words[index].equals("zarate")) {
        words[index] = "z\u00e1rate";
      }

      if (words[index].equals("zubiria")) {
        words[index] = "zubir\u00eda";
      }

      if (words[index].equals("zuviria")) {
        words[index] = "zuvir\u00eda";
      }

      // Runs after the whole-word mappings, so names already rewritten there are not changed again
      // by this rule.
      words[index] = words[index].replace("eau", "\u00f3");
      // Every number after the first word is preceded by a comma so the engine pauses before
      // reading it.
      if (isNumeric(words[index]) && spoken.length() > 0) {
        spoken = spoken + ", " + words[index] + " ";
      } else {
        spoken = spoken + words[index] + " ";
      }
    }

    // A false result from SpeechSynthesizer.speak is reported through the act.tts.problema
    // broadcast.
    if (!this.ttsEngine.speak(spoken)) {
      this.broadcast(new Intent("act.tts.problema"));
    }
  }

  /**
   * Remembers the reply so a repeated server message can be answered again without reprocessing.
   */
  void sendReply(String reply) {
    this.lastReplyText = reply;
    queueMessage(reply);
  }

  /**
   * Does nothing while stalled, since restartIfStalled or the monitor takes over then. The delay
   * is 1000 ms unless the last connection lasted less than the stored interval; then it is twice
   * that interval, capped at 2000 ms. Example: a drop after 400 ms with the stored 1000 gives
   * 2000, which is stored; a long connection brings it back to 1000.
   */
  public void scheduleReconnect(long startTime) {
    if (stalled) {
      return;
    }
    now();
    long delay = 1000L;
    long interval = 1000L;

    try {
      interval = Long.parseLong(this.getPref("retryInterval", Long.valueOf(1000L)
          .toString()));
    } catch (Exception e) {
    }

    if (System.currentTimeMillis() - startTime < interval) {
      delay = Math.min(interval * 2L, 2000L);
    }

    this.logDebug("Programando reconexi\u00f3n en " + delay + "ms.");
    this.setPref("retryInterval", Long.valueOf(delay)
        .toString());
    final long wait = delay;
    (new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(wait);
        } catch (Exception e) {
        } finally {
          CliSrv.this.restartConnection();
        }

      }
    })).start();
  }

  /**
   * Compares the first field of each queued command's text, ignoring case, and stops at the first
   * free slot.
   */
  public boolean hasPending(String type) {
    String upper = type.toUpperCase(Locale.US);
    for (int index = 0; index < 50; ++index) {
      if (pendingCommands[index].retriesLeft == 0) {
        return false;
      }

      if (this.getField(pendingCommands[index].getText(), 0)
          .toUpperCase(Locale.US)
          .equals(upper)) {
        return true;
      }
    }

    return false;
  }

  void broadcast(Intent intent) {
    LocalBroadcastManager.getInstance(this)
        .sendBroadcast(intent);
  }

  // Rotates through the configured server hosts on every call.
  public String getServerHost() {
    // Example with three hosts: serverIndex 0, 1 and 2 return them in turn; at 3 the field is
    // empty, so the index resets and the first host is returned with the index left at 1.
    String servers = this.getPref("servidores", "server1.example,server2.example,server3.example");
    String host = servers;
    String candidate = getField(servers, serverIndex);
    if (candidate.length() == 0) {
      serverIndex = 0;
      candidate = getField(servers, 0);
      if (candidate.length() != 0) {
        host = candidate;
      }
    } else {
      host = candidate;
    }

    ++serverIndex;
    return host;
  }

  /**
   * Same splitting and quote rules as getCsvField, used by the instance code.
   */
  public String getField(String line, int position) {
    if (line == null) {
      return "";
    } else if (line.length() == 0) {
      return "";
    } else {
      String[] fields = line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
      if (fields.length <= position) {
        return "";
      } else if (fields[position] != null) {
        if (fields[position].length() == 0) {
          return "";
        } else {
          if (fields[position].charAt(0) == '"') {
            fields[position] = fields[position].substring(1, fields[position].length() - 1);
          }

          if (fields[position].length() > 0 && fields[position].charAt(fields[position].length() - 1) == '"') {
            fields[position] = fields[position].substring(0, fields[position].length());
          }

          return fields[position];
        }
      } else {
        return "";
      }
    }
  }

  /**
   * Uses appContext, so onCreate must have run; success and failure of the start are only logged.
   */
  public void startRetriever() {
    Task<Void> task = (this.retriever = SmsRetriever.getClient(appContext)).startSmsRetriever();
    task.addOnSuccessListener(new OnSuccessListener<Void>() {
      @Override
      public void onSuccess(Void result) {
        Log.d("CliSrv", "Successfully started retriever");
      }
    });
    task.addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(Exception e) {
        Log.e("CliSrv", "Failed to start retriever");
      }
    });
  }

  /**
   * Only drops the client reference; nothing else is stopped here.
   */
  public void stopRetrieverTask() {
    if (this.retriever != null) {
      this.retriever = null;
    }

  }

  /**
   * Example: version code 42 on API 30 gives "A42+0*V30"; a lookup failure is logged and the
   * version code 0 is used.
   */
  public String getAppVersion() {
    int versionCode = 0;
    try {
      PackageInfo info = this.getPackageManager()
          .getPackageInfo(this.getPackageName(), 0);
      if (info != null) {
        versionCode = info.versionCode;
      }
    } catch (PackageManager.NameNotFoundException e) {
      this.logError(Log.getStackTraceString(e));
    }

    String version = "A" + versionCode;
    String withPatch = version + "+0";
    return withPatch + "*V" + Build.VERSION.SDK_INT;
  }

  /**
   * Persists FALSE before shutting the engine, so onCreate will not re-enable speech after a
   * restart.
   */
  void disableTts() {
    if (this.ttsEngine == null) {
      return;
    }

    this.setPref("Enable_TTS", "FALSE");
    this.ttsEngine.shutdown();
    this.ttsEngine = null;
  }

  /**
   * The channel is created once per service instance on API 26 and later, and its id must match
   * the one passed to NotificationCompat.Builder.
   */
  void createChannel() {
    NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.notificationChannel == null) {
      this.notificationChannel = new NotificationChannel("gael_clientes_mv",
          "Notificaciones de la aplicaci\u00f3n", NotificationManager.IMPORTANCE_DEFAULT);
      this.notificationChannel.setDescription(
          "Este grupo de notificaciones avisa cuando un m\u00f3vil es asignado a un pedido y cuando dicho m\u00f3vil est\u00e1 llegando al domicilio. Es recomendable consultar la secci\u00f3n de ajustes de la aplicaci\u00f3n para modificar los tonos asociados a estas notificaciones.");
      this.notificationChannel.enableLights(true);
      this.notificationChannel.setLightColor(Color.BLUE);
      if (manager != null) {
        manager.createNotificationChannel(this.notificationChannel);
      }
    }
  }

  /**
   * A healthy session is never paused; a stalled one pauses at once without a network, otherwise
   * 30 seconds after stallStart, for example 12 seconds after a QZ,A it still returns false.
   */
  boolean shouldPause() {
    if (!stalled) {
      return false;
    }
    if (!isNetworkAvailable(appContext)) {
      return true;
    }

    return toSeconds(now() - stallStart) >= 30L;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Preferences must be opened first because getPref, setPref and restoreState all read them.
    this.preferences = EncryptedSharedPreferences.create(this, "CliSrv", 0);
    appContext = this;
    stalled = false;
    stallStart = 0L;
    suspended = false;
    initCommandQueue();
    ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    this.notificationManager =
        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    this.getPref("str_posicion", "");
    // The directions URL may be overridden by a stored preference; the API key comes from the
    // manifest meta-data entry.
    directionsUrl = this.getPref("url_direcciones", directionsUrl);
    try {
      directionsKey = this.getPackageManager().getApplicationInfo(this.getPackageName(),
          PackageManager.GET_META_DATA).metaData.getString("com.google.android.geo.API_KEY", "");
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // Speech is re-enabled after a restart only when it was left enabled.
    if (this.getPref("Enable_TTS", "FALSE")
        .equals("TRUE") && this.ttsEngine == null) {
      this.enableTts(appContext);
    }

    notifyAssigned = this.preferences.getBoolean("Aviso_Movil_Asignado", true);
    notifyArriving = this.preferences.getBoolean("Aviso_Movil_En_Domicilio", true);
    // restoreState runs after the queue and settings are ready, because starting a connection can
    // immediately queue a login.
    this.restoreState();
    if (this.monitor == null) {
      this.monitor = new ConnectionMonitor();
      this.monitor.start();
    }

  }

  @Override
  public void onDestroy() {
    // Tear-down order: speech, SMS retriever, connection, then the monitor thread, and finally
    // foreground state.
    this.logDebug("Servicio destruido (Iniciado=" + started + ")");
    if (this.ttsEngine != null) {
      this.ttsEngine.shutdown();
      this.ttsEngine = null;
    }

    this.stopRetrieverTask();
    this.shutdown();
    serverIndex = 0;
    if (this.monitor != null) {
      this.monitor.stopMonitor();
      this.monitor = null;
    }

    this.stopForeground(true);
    this.stopSelf();
  }

  @Override
  public void onStart(Intent intent, int startId) {
  }

  /**
   * START_STICKY lets the system recreate the service with a null intent, which handleIntentAction
   * treats as a start request.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    this.handleIntentAction(intent);
    return START_STICKY;
  }

  /**
   * Maps the action string to a code and runs it; unknown actions get code 0 and stop the service,
   * and the NOTIFICATION and CLEAR_ADDRESS codes reach no branch.
   */
  public int handleIntentAction(Intent intent) {
    int action;
    if (intent != null) {
      if (intent.getAction()
          .equals("com.fensavel.gael_clientes.rawsonremis.STOP")) {
        action = 0;
      } else if (intent.getAction()
          .equals("com.fensavel.gael_clientes.rawsonremis.START")) {
        action = 1;
      } else if (intent.getAction()
          .equals("com.fensavel.gael_clientes.rawsonremis.KEEP_ALIVE")) {
        action = 2;
      } else if (intent.getAction()
          .equals("com.fensavel.gael_clientes.rawsonremis.RECONNECT")) {
        action = 3;
      } else if (intent.getAction()
          .equals("com.fensavel.gael_clientes.rawsonremis.SAVE_STATUS")) {
        action = 4;
      } else if (intent.getAction()
          .equals("com.fensavel.gael_clientes.rawsonremis.RESTORE_STATUS")) {
        action = 5;
      } else if (intent.getAction()
          .equals("com.fensavel.gael_clientes.rawsonremis.NOTIFICATION")) {
        action = 6;
      } else if (intent.getAction()
          .equals("com.fensavel.gael_clientes.rawsonremis.START_TTS")) {
        action = 7;
      } else if (intent.getAction()
          .equals("com.fensavel.gael_clientes.rawsonremis.STOP_TTS")) {
        action = 8;
      } else if (intent.getAction()
          .equals("com.fensavel.gael_clientes.rawsonremis.USE_TTS")) {
        action = 9;
      } else if (intent.getAction()
          .equals("com.fensavel.gael_clientes.rawsonremis.CLEAR_ADDRESS")) {
        action = 10;
      } else if (intent.getAction()
          .equals("com.fensavel.gael_clientes.rawsonremis.START_SMS")) {
        action = 11;
      } else if (intent.getAction()
          .equals("com.fensavel.gael_clientes.rawsonremis.STOP_SMS")) {
        action = 12;
      } else if (intent.getAction()
          .equals("com.fensavel.gael_clientes.rawsonremis.NOTIFY_GEN")) {
        action = 13;
      } else {
        action = 0;
      }
    } else {
      this.logDebug("El servicio no se inicio con intent!!!");
      action = 1;
    }

    // Stop: the auth code is saved before shutdown so the next start can log in without verifying
    // again.
    if (action == 0) {
      if (this.ttsEngine != null) {
        this.ttsEngine.shutdown();
        this.ttsEngine = null;
      }

      this.persistAuthCode();
      this.shutdown();
      this.notificationManager.cancelAll();
      if (this.monitor != null) {
        this.monitor.stopMonitor();
        this.monitor = null;
      }

      this.stopForeground(true);
      this.stopSelf();
    } else if (action == 1) {
      this.logDebug("El servicio se inicio con intent=" + intent);
      // startConnection always returns true here, so this path continues and returns 1.
      if (!this.startConnection()) {
        return 1;
      }
    } else if (action == 2) {
      this.onKeepAlive();
    } else if (action == 3) {
      this.restartConnection();
    } else if (action == 4) {
      this.persistAuthCode();
    } else if (action == 5) {
      this.loadSavedId();
    } else if (action == 7) {
      this.enableTts(appContext);
    } else if (action == 8) {
      this.disableTts();
    } else if (action == 9) {
      this.speakText(intent.getStringExtra("TEXTO"));
    } else if (action == 11) {
      this.startRetriever();
    } else if (action == 12) {
      this.stopRetrieverTask();
    } else if (action == 13) {
      Bundle extras = intent.getExtras();
      PendingIntent pending = PendingIntent.getActivity(this, 0, new Intent(this, Act_princ.class), 0);
      this.buildNotification(extras.getString("t"), extras.getString("m"), 0, 1, pending);
      if (this.ttsEngine != null) {
        this.speakText(extras.getString("tts"));
      }
    }

    return action;
  }

  /**
   * Uses the active network's connected state; no active network counts as unavailable.
   */
  boolean isNetworkAvailable(Context context) {
    NetworkInfo info =
        ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /**
   * Enables speech only when no engine exists; the preference is saved at once, while the engine
   * itself appears after TtsInitTask's 300 ms delay.
   */
  void enableTts(Context context) {
    if (this.ttsEngine != null) {
      return;
    }

    this.broadcast(new Intent("act.tts.iniciando"));
    this.setPref("Enable_TTS", "TRUE");
    (new TtsInitTask()).execute(new Context[]{context});
  }

  /**
   * Synchronized with shutdown and the monitor's restart; while pausing, the running thread is
   * dropped, and a new one is created only when started and none is running, so calls during a
   * live connection do nothing.
   */
  private synchronized void reconnectSocket() {
    if (this.shouldPause()) {
      if (connectionThread != null) {
        connectionThread.abort();
      }
      connectionThread = null;
    }

    if (started && connectionThread == null) {
      if (!connected && connectionMode != 2) {
        connectionMode = 0;
      }
      this.logDebug("Reconectando...");
      connectionThread = new ConnectionThread(this.getServerHost(), 5103);
      connectionThread.start();
    }
  }

  /**
   * One stored address entry, kept under the dir, cod, alt and esq keys; entries are matched by
   * code, height and corner.
   */
  static class HistoryItem {

    String address = "";
    String code = "";
    String height = "";
    String corner = "";
  }

  /**
   * One past trip from an RC,L list; date holds milliseconds produced by unpackDate.
   */
  static class DetailItem {

    long tripId = 0L;
    String address = "";
    String mobile = "";
    String vehicle = "";
    String driver = "";
    long date = 0L;
    boolean rated = false;
  }

  /**
   * lat, lng and elapsedSeconds come from RP,R records; mobileLat and mobileLng are filled by
   * RP,DM and RP,DP replies through findOrCreateOrder.
   */
  public static class OrderItem {

    long mobileLat;
    long mobileLng;
    String id = "";
    String address = "";
    String mobile = "";
    String mobileInfo = "";
    String driver = "";
    long lat = 0L;
    long lng = 0L;
    long elapsedSeconds = 0L;
  }

  /**
   * A slot with retriesLeft 0 is free; key is the command as given and serves duplicate checks and
   * filtering, while text carries the sequence number and is what gets sent.
   */
  private static class PendingCommand {

    private String text = "";
    private String key = "";
    private long time = 0L;
    private int retriesLeft = 0;
    private int sentCount = 0;

    PendingCommand() {
    }

    String getText() {
      return this.text;
    }

    String getKey() {
      String value = this.key;
      return value == null ? "" : value;
    }

    long getTime() {
      return this.time;
    }

    void setText(String value) {
      this.text = value;
    }

    /**
     * A null key also clears the text, though getKey then still returns "".
     */
    void setKey(String value) {
      if (value == null) {
        this.text = "";
      }

      this.key = value;
    }

    void setTime(long value) {
      this.time = value;
    }
  }

  /**
   * Polls every 300 ms to stall idle sessions, pause or resume stalled ones, track how long the
   * link has been down and restart a silent connection.
   */
  private class ConnectionMonitor extends Thread {

    boolean running = false;

    long quietSince = 0L;

    public ConnectionMonitor() {
    }

    public void stopMonitor() {
      this.running = false;
    }

    @Override
    public void run() {
      this.running = true;

      while (this.running) {
        // After 1800 seconds, 30 minutes, without a user request, the session is marked stalled;
        // shouldPause then pauses it after the 30-second grace period.
        if (!CliSrv.stalled && CliSrv.toSeconds(CliSrv.now() - CliSrv.lastActivityTime) >= 1800L) {
          CliSrv.lastActivityTime = CliSrv.now();
          CliSrv.stallStart = CliSrv.now();
          CliSrv.stalled = true;
        }

        // Pausing tears the connection down once and sets suspended; when shouldPause turns false
        // again the suspended flag triggers one reconnect.
        if (CliSrv.this.shouldPause()) {
          if (CliSrv.connected) {
            CliSrv.connected = false;
            CliSrv.this.resetSessionStatus();
            CliSrv.suspended = true;
            if (CliSrv.connectionThread != null) {
              CliSrv.connectionThread.abort();
              CliSrv.connectionThread = null;
            }
          }
        } else if (CliSrv.suspended) {
          CliSrv.suspended = false;
          CliSrv.stallStart = 0L;
          CliSrv.this.reconnectSocket();
        }

        // quietSince marks the start of a disconnected spell; after 120 seconds of it,
        // connectionAlive turns false.
        if (!CliSrv.connected) {
          long since = this.quietSince;
          long current = CliSrv.now();
          if (since == 0L) {
            this.quietSince = current;
          } else if (CliSrv.toSeconds(current - this.quietSince) >= 120L && CliSrv.connectionAlive) {
            CliSrv.connectionAlive = false;
          }
        } else {
          if (!CliSrv.connectionAlive) {
            ((NotificationManager) CliSrv.appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1103);
            CliSrv.notificationText = "";
          }
          this.quietSince = 0L;
          CliSrv.connectionAlive = true;
          // A connected socket with no received line for 100 seconds is torn down and a new thread
          // started at once, under the service lock so reconnectSocket and shutdown cannot
          // interleave.
          if (CliSrv.toSeconds(CliSrv.now() - CliSrv.this.lastSocketActivity) >= 100L && CliSrv.connected) {
            synchronized (CliSrv.this) {
              try {
                CliSrv.connected = false;
                CliSrv.this.resetSessionStatus();
                if (CliSrv.connectionThread != null) {
                  CliSrv.connectionThread.abort();
                  CliSrv.connectionThread = null;
                }
              } catch (Exception e) {
                // the connection is restarted below in any case
              } finally {
                CliSrv.this.persistAuthCode();
                if (CliSrv.connectionThread == null) {
                  CliSrv.connectionThread = new ConnectionThread(CliSrv.this.getServerHost(), 5103);
                  CliSrv.connectionThread.start();
                }
                CliSrv.this.lastSocketActivity = CliSrv.now();
              }
            }
          }
        }

        try {
          Thread.sleep(300L);
        } catch (InterruptedException e) {
          CliSrv.this.logError("*** Error de interrupci\u00f3n del monitor de la conexi\u00f3n*** " + e.toString());
        }
      }
    }
  }

  /**
   * One thread and one socket per connection attempt; it is never reused after it finishes.
   */
  private class ConnectionThread extends Thread {

    private final int port;
    private String host;
    private final Socket socket;
    private volatile boolean aborted = false;

    public ConnectionThread(String host, int port) {
      this.host = host;
      this.port = port;
      this.socket = new Socket();
    }

    /**
     * Shutting down both directions and closing makes a blocked read return, and the join waits up
     * to one second for run to finish.
     */
    public void abort() {
      CliSrv.this.logDebug("Abortando conexi\u00f3n.");
      CliSrv.connected = false;
      this.aborted = true;
      try {
        this.socket.shutdownOutput();
      } catch (IOException e) {
      }

      try {
        this.socket.shutdownInput();
      } catch (IOException e) {
      }

      try {
        this.socket.close();
      } catch (IOException e) {
      }

      try {
        CliSrv.connected = false;
        this.aborted = true;
        this.join(1000L);
      } catch (Exception e) {
      }

    }

    /**
     * Closing the socket makes the reader's blocked read fail, which ends the connection through
     * the normal exit path.
     */
    public void forceClose() {
      try {
        this.socket.close();
      } catch (Exception e) {
        CliSrv.this.logDebug("Error al forzar desconexion: " + e.toString());
      }

    }

    @Override
    public void run() {
      long startTime = System.currentTimeMillis();
      // A paused session returns before connecting, and unlike every other exit this one schedules
      // no reconnect; the monitor reconnects after the pause ends.
      if (CliSrv.this.shouldPause()) {
        return;
      }

      try {
        CliSrv.this.logDebug("Conectando a: " + this.host + ":" + this.port);
        // Waits up to 5 seconds to connect; the 22.5-second read timeout makes reads throw
        // SocketTimeoutException, which the reader loop treats as an empty read.
        this.socket.connect(new InetSocketAddress(this.host, this.port), 5000);
        this.socket.setSoTimeout(22500);
        CliSrv.this.lastSocketActivity = CliSrv.now();
        CliSrv.this.logDebug("Conexi\u00f3n establecida");
        CliSrv.connected = true;
        if (CliSrv.connectionMode != 2) {
          CliSrv.connectionMode = 0;
        }

        CliSrv.this.prepareConnection();
        CliSrv.lastKeepAlive = CliSrv.now();
        CliSrv.this.broadcastLoginStatus();
        // Login is queued before the writer starts, so it is the first command sent.
        CliSrv.this.sendLogin();

        // Writer: flushes queued messages and sends keep-alives.
        (new Thread(new Runnable() {
          @Override
          public void run() {
            // Runs beside the reader until the connection drops, is aborted or pauses; any
            // exception force-closes the socket.
            try {
              if (Thread.currentThread()
                  .isInterrupted()) {
                return;
              }

              if (!CliSrv.this.shouldPause()) {
                PrintWriter writer = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(ConnectionThread.this.socket.getOutputStream())), true);

                while (!Thread.currentThread()
                    .isInterrupted() && CliSrv.connected && !ConnectionThread.this.aborted &&
                    !CliSrv.this.shouldPause()) {
                  long current = CliSrv.now();
                  String sent = null;
                  // Mode 0 means no login was queued yet, as after resetSessionStatus, so the
                  // login is queued again.
                  if (CliSrv.connectionMode == 0) {
                    CliSrv.this.sendLogin();
                  }

                  // A false result closes the connection: socketClosing stops the reader, and a
                  // zero activity time lets the monitor restart it within its next pass.
                  if (!CliSrv.checkCommandTimeout()) {
                    CliSrv.this.socketClosing = true;
                    CliSrv.this.lastSocketActivity = 0L;
                    ConnectionThread.this.aborted = true;
                    return;
                  }

                  // Example: with a 15-second interval, five idle periods, about 75 seconds, queue
                  // a QK probe, or add an extra line feed to pending output; then the whole buffer
                  // is written and flushed.
                  if (CliSrv.idleCounter >= 5L || CliSrv.outgoingBuffer.get() != null) {
                    if (CliSrv.idleCounter >= 5L) {
                      if (CliSrv.outgoingBuffer.get() != null) {
                        CliSrv.outgoingBuffer.updateAndGet(pending -> pending + "\n");
                      } else {
                        CliSrv.queueMessage("QK");
                      }
                    }

                    sent = CliSrv.outgoingBuffer.getAndSet(null);
                    writer.write(sent);
                    writer.flush();
                    CliSrv.idleCounter = 0L;
                  }

                  if (sent != null) {
                    CliSrv.idleCounter = 0L;
                    CliSrv.lastKeepAlive = current;
                  }

                  Thread.sleep(300L);
                  // Only periods that end with nothing queued count toward the five.
                  if (CliSrv.toSeconds(current - CliSrv.lastKeepAlive) >= CliSrv.keepAliveInterval) {
                    if (CliSrv.outgoingBuffer.get() == null) {
                      ++CliSrv.idleCounter;
                    }

                    CliSrv.lastKeepAlive = current;
                  }
                }

                return;
              }
            } catch (Exception e) {
              ConnectionThread.this.forceClose();
            }

          }
        })).start();
        InputStream input = this.socket.getInputStream();
        byte[] buffer = new byte[8192];
        StringBuilder line = new StringBuilder();
        long lastReceived = System.currentTimeMillis();
        CliSrv.this.socketClosing = false;
        CliSrv.this.lastSocketActivity = lastReceived;

        while (!CliSrv.this.socketClosing) {
          try {
            if (CliSrv.this.shouldPause()) {
              break;
            }

            while (true) {
              // Each byte becomes one char with no charset decoding; carriage returns are skipped
              // and a line feed completes a message.
              int read = input.read(buffer, 0, 8192);
              if (read <= 0) {
                break;
              }

              for (int index = 0; index < read; ++index) {
                if (buffer[index] != 13) {
                  if (buffer[index] == 10) {
                    CliSrv.this.handleMessage(line.toString());
                    lastReceived = System.currentTimeMillis();
                    CliSrv.this.lastSocketActivity = lastReceived;
                    line = new StringBuilder();
                  } else {
                    line.append((char) buffer[index]);
                  }
                }
              }
            }

            // The read returned no data; after 90 seconds without a line the closing flag is set,
            // otherwise the server closed the stream unless this thread was aborted.
            if (System.currentTimeMillis() - lastReceived >= 90000L) {
              CliSrv.this.socketClosing = true;
              CliSrv.this.logDebug("Se alcanz\u00f3 el tiempo m\u00e1ximo de espera sin recibir ordenes o comunicaci\u00f3n v\u00e1lida desde el servidor.");
            } else {
              if (this.aborted) {
                break;
              }

              CliSrv.this.logDebug("El servidor cerr\u00f3 la conexi\u00f3n inesperadamente.");
            }
            break;
          } catch (SocketTimeoutException e) {
            CliSrv.this.logDebug("EAGAIN en conexi\u00f3n, lectura vac\u00eda, prosiguiendo...");
          } catch (SocketException e) {
            CliSrv.this.logError("Excepci\u00f3n: Hubo un problema al utilizar la conexi\u00f3n activa. Res=" + e.toString());
            break;
          } catch (IOException e) {
            CliSrv.this.logError("Error de I/O: " + e.toString());
            break;
          } catch (Exception e) {
            // Unexpected errors are kept in lastError with a timestamp before leaving the loop.
            Calendar calendar = Calendar.getInstance();
            CliSrv.lastError =
                (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)).format(
                    calendar.getTime()) + " --> " + e.toString();
            break;
          }
        }

      } catch (SocketException e) {
        CliSrv.this.logError("Excepci\u00f3n: Hubo un problema al utilizar la conexi\u00f3n activa. " + e.toString());
      } catch (Exception e) {
        CliSrv.this.logError("Error general: " + e.toString());
        Calendar calendar = Calendar.getInstance();
        CliSrv.lastError =
            (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)).format(
                calendar.getTime()) + " --> " + e.toString();
      } finally {
        // Every exit path resets the session state and saves the auth code before the socket is
        // closed.
        CliSrv.connected = false;
        CliSrv.this.onDisconnect();
        CliSrv.this.resetSessionStatus();
        CliSrv.this.persistAuthCode();

        try {
          if (this.socket.isConnected()) {
            this.socket.close();
          }
        } catch (IOException e) {
          CliSrv.this.logError("Error de I/O: " + e.toString());
        }

        // The static reference is cleared only if it still points here, because abort or the
        // monitor may already have installed a newer thread.
        synchronized (CliSrv.this) {
          if (CliSrv.connectionThread == this) {
            CliSrv.connectionThread = null;
          }
        }
      }

      // Every exit except the early pause return ends here, so the next connection attempt is
      // chained automatically.
      CliSrv.this.scheduleReconnect(startTime);
    }
  }

  /**
   * Creates the speech engine off the main thread after a 300 ms pause; an interrupted sleep is
   * logged and leaves the engine null.
   */
  private class TtsInitTask extends AsyncTask<Context, Void, Void> {

    @Override
    protected Void doInBackground(Context... contexts) {
      try {
        Thread.sleep(300L);
        CliSrv.this.ttsEngine = new SpeechSynthesizer(contexts[0]);
      } catch (InterruptedException e) {
        CliSrv.this.logError(Log.getStackTraceString(e));
      }

      return null;
    }
  }
}
