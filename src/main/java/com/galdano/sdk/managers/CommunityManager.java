/*
 * Runs the SDK's user and community calls through RequestManager, with itself as the EventBus
 * subscriber, and turns each posted answer into a call on the listener stored for that kind. Each
 * kind has one listener field: a call sets it, and the matching onEventMainThread takes it and
 * clears it, so a listener gets at most one answer. Answers that pass the status check are parsed
 * with Gson into users or passed on as the raw message text; the others go to onError with the
 * message. createInstance must run before getInstance, which otherwise returns null.
 */
package com.galdano.sdk.managers;

import android.content.Context;

import com.galdano.sdk.interfaces.FriendsListListener;
import com.galdano.sdk.interfaces.GaldanoUserListener;
import com.galdano.sdk.interfaces.InviteXplayerListener;
import com.galdano.sdk.interfaces.SendMessageListener;
import com.galdano.sdk.interfaces.XplayersToInviteListener;
import com.galdano.sdk.models.GaldanoUser;
import com.galdano.sdk.models.Message;
import com.galdano.sdk.models.responses.BaseResponse;
import com.galdano.sdk.models.responses.FriendsListResponse;
import com.galdano.sdk.models.responses.InviteXplayerResponse;
import com.galdano.sdk.models.responses.OwnUserResponse;
import com.galdano.sdk.models.responses.SendMessageResponse;
import com.galdano.sdk.models.responses.XplayersToInviteResponse;
import com.galdano.sdk.utils.CLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The user and the community calls. Each call keeps its listener until its answer arrives; a new
 * call of the same kind replaces it.
 */
public class CommunityManager {
    /**
     * Set once by createInstance; later calls keep the first context.
     */
    private static CommunityManager instance;
    private Context context;

    private GaldanoUserListener ownUserListener;
    private FriendsListListener friendsListListener;
    private XplayersToInviteListener xplayersToInviteListener;
    private InviteXplayerListener inviteXplayerListener;
    private SendMessageListener sendMessageListener;

    private CommunityManager(Context context) {
        this.context = context;
    }

    public static void createInstance(Context context) {
        if (instance == null) {
            instance = new CommunityManager(context);
        }
    }

    public static CommunityManager getInstance() {
        return instance;
    }

    /**
     * Without a session the listener gets a null user at once.
     */
    public void getOwnUser(GaldanoUserListener listener) {
        // Needs SessionManager to have been created; in this case no request is sent and no
        // listener field is set.
        if (!SessionManager.getInstance().isSessionValid()) {
            listener.onSuccess(null);
            return;
        }
        // Stored before the request starts, so its answer finds the listener.
        ownUserListener = listener;
        RequestManager.getInstance(context).getOwnUser(RequestManager.ENDPOINT_OWN_USER, this);
    }

    public void getFriendsPublic(String xplayerIdentifier, int itemsPerPage, int pageNumber, FriendsListListener listener) {
        friendsListListener = listener;
        RequestManager.getInstance(context).getFriends(xplayerIdentifier, itemsPerPage, pageNumber, RequestManager.ENDPOINT_FRIENDS, this);
    }

    public void getXplayersToInvite(XplayersToInviteListener listener) {
        xplayersToInviteListener = listener;
        RequestManager.getInstance(context).getXplayersToInvite(RequestManager.ENDPOINT_XPLAYERS_TO_INVITE, this);
    }

    public void inviteXplayer(String targetXplayerIdentifier, InviteXplayerListener listener) {
        inviteXplayerListener = listener;
        RequestManager.getInstance(context).inviteXplayer(targetXplayerIdentifier, RequestManager.ENDPOINT_INVITE_XPLAYER, this);
    }

    public void sendMessage(Message message, SendMessageListener listener) {
        sendMessageListener = listener;
        RequestManager.getInstance(context).sendMessage(message, RequestManager.ENDPOINT_SEND_MESSAGE, this);
    }

    /**
     * Unregisters first so no answer reaches this object afterwards, then cancels the own-user,
     * friends and invitable requests by their endpoint tags; the stored listeners are kept.
     */
    public void unregisterAndCancelRequests() {
        EventBus.getDefault().unregister(this);
        RequestManager.getInstance(context).cancelRequest(RequestManager.ENDPOINT_OWN_USER);
        RequestManager.getInstance(context).cancelRequest(RequestManager.ENDPOINT_FRIENDS);
        RequestManager.getInstance(context).cancelRequest(RequestManager.ENDPOINT_XPLAYERS_TO_INVITE);
    }

    public void onEventMainThread(OwnUserResponse response) {
        // The listener is read and cleared before it is called, so a listener that starts a new
        // own-user call keeps the listener it sets; a null field means no call is waiting, and the
        // answer is dropped.
        GaldanoUserListener listener = ownUserListener;
        ownUserListener = null;
        if (listener == null) return;
        if (BaseResponse.isOkAndWellFormed(response)) {
            // The message is the user as JSON; its balance is saved in the session before the
            // listener sees the user.
            GaldanoUser user = new Gson().fromJson(response.getMessage(), GaldanoUser.class);
            SessionManager.setUserBalance(user.getBalance());
            listener.onSuccess(user);
        } else {
            listener.onError(response.getMessage());
        }
    }

    public void onEventMainThread(FriendsListResponse response) {
        // Friends and invitable answers follow the same take-and-clear order and share parseUsers.
        FriendsListListener listener = friendsListListener;
        friendsListListener = null;
        if (listener == null) return;
        if (BaseResponse.isOkAndWellFormed(response)) {
            listener.onSuccess(parseUsers(response.getMessage()));
        } else {
            listener.onError(response.getMessage());
        }
    }

    public void onEventMainThread(XplayersToInviteResponse response) {
        XplayersToInviteListener listener = xplayersToInviteListener;
        xplayersToInviteListener = null;
        if (listener == null) return;
        if (BaseResponse.isOkAndWellFormed(response)) {
            listener.onSuccess(parseUsers(response.getMessage()));
        } else {
            listener.onError(response.getMessage());
        }
    }

    public void onEventMainThread(InviteXplayerResponse response) {
        InviteXplayerListener listener = inviteXplayerListener;
        inviteXplayerListener = null;
        if (listener == null) return;
        // Only the status is checked here, not the form of the message, since the message is
        // handed on as text.
        if (BaseResponse.isOk(response)) {
            listener.onSuccess(response.getMessage());
        } else {
            listener.onError(response.getMessage());
        }
    }

    public void onEventMainThread(SendMessageResponse response) {
        SendMessageListener listener = sendMessageListener;
        sendMessageListener = null;
        if (listener == null) return;
        if (BaseResponse.isOk(response)) {
            listener.onSuccess(response.getMessage());
        } else {
            listener.onError(response.getMessage());
        }
    }

    /**
     * The message must be a JSON array of users; Gson gives null for an empty string.
     */
    private List<GaldanoUser> parseUsers(String json) {
        CLog.i("Axeso5", "Users: " + json);
        return new Gson().fromJson(json, new TypeToken<List<GaldanoUser>>() {
        }.getType());
    }
}
