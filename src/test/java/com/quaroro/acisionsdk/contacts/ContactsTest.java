/*
 * Integration tests of the contacts API against the shared stub server, logged in as alice. Every
 * SDK call gets a callback that appends its outcome to results: "ok", an error code, or a value
 * converted to plain maps, lists and strings. next() then waits for that outcome and removes it,
 * so each test makes one call and reads its answer before making the next. The helper methods wrap
 * each kind of callback and return comparable values. ServerUser lets bob and carol act through
 * the server's REST API, to create invitations and join requests.
 */
package com.quaroro.acisionsdk.contacts;

import static com.quaroro.acisionsdk.StubBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.RecordingCallbacks;
import com.quaroro.acisionsdk.ServerUser;
import com.quaroro.acisionsdk.StubBackend;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private StubBackend backend;
    private QuaroroSdk sdk;
    private Contacts contacts;
    /**
     * Outcomes are queued in arrival order and next() takes them from the front; an outcome left
     * unread would be returned to the next assertion.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();

    /**
     * Used for calls that only report success or failure: it queues "ok" or the error code, and
     * drops the reason.
     */
    private final ContactsGenericCallbacks generic = new ContactsGenericCallbacks() {
        @Override public void onSuccess(Contacts c) { results.add("ok"); }
        @Override public void onError(Contacts c, String error, String reason) { results.add(error); }
    };

    @Before
    public void start() throws Exception {
        // The server is shared across tests and test classes, so groups created earlier remain.
        // Assertions therefore look up known ids instead of comparing whole listings.
        backend = StubBackend.shared();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = StubBackend.connect(backend.configuration(activity, "alice", "alice-pw"), new RecordingCallbacks());
        contacts = sdk.getContacts();
    }

    @After
    public void stop() {
        // Disconnects after every test, so each test starts with its own new connection.
        sdk.disconnect();
    }

    private Object next() {
        waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    private List<String> list(String name) {
        contacts.getGroup(name, new ContactsGetGroupCallbacks() {
            @Override public void onSuccess(Contacts c, List<String> entries) { results.add(entries); }
        });
        // The cast only holds if nothing else was queued ahead of this answer.
        @SuppressWarnings("unchecked") List<String> entries = (List<String>) next();
        return entries;
    }

    private String createGroup(String name, ContactsGroupType type) {
        contacts.createGroup(name, type, new ContactsCreateGroupCallbacks() {
            @Override public void onSuccess(Contacts c, String id) { results.add(id); }
        });
        return (String) next();
    }

    private Map<String, String> groups(boolean pending) {
        ContactsGetGroupsCallbacks callbacks = new ContactsGetGroupsCallbacks() {
            @Override public void onSuccess(Contacts c, Map<String, ContactGroupDetails> groups) {
                Map<String, String> out = new TreeMap<>();
                // Flattens each group to "name/TYPE" keyed by id, for example "Team/PRIVATE", so a
                // map can be compared with assertEquals.
                groups.forEach((id, g) -> out.put(id, g.getName() + "/" + g.getType()));
                results.add(out);
            }
        };
        // The pending listing holds shared groups alice has been invited to but has not joined.
        if (pending) contacts.getMyPendingSharedGroups(callbacks);
        else contacts.getMyGroups(callbacks);
        @SuppressWarnings("unchecked") Map<String, String> out = (Map<String, String>) next();
        return out;
    }

    private Object members(String groupId, boolean pending) {
        ContactsGetGroupContactsCallbacks callbacks = new ContactsGetGroupContactsCallbacks() {
            @Override public void onSuccess(Contacts c, ContactsGroupType type, Map<String, ContactDetails> found) {
                Map<String, String> out = new TreeMap<>();
                // Shared-group entries become "TYPE/STATUS", for example "FOLLOWER/PENDING"; other
                // entries get only the group type name, such as "PRIVATE".
                found.forEach((a, d) -> out.put(a, d instanceof SharedGroupContactDetails s ? s.getType() + "/" + s.getStatus() : type.name()));
                results.add(out);
            }
            // Unlike the other helpers this also queues error codes, which is why members()
            // returns Object: it is either a map or a code such as "ResourceNotFound".
            @Override public void onError(Contacts c, String error, String reason) { results.add(error); }
        };
        if (pending) contacts.getSharedGroupPendingContacts(groupId, callbacks);
        else contacts.getGroupContacts(groupId, callbacks);
        return next();
    }

    private String details(String contact, String groupId) {
        ContactsGetContactDetailsCallbacks callbacks = new ContactsGetContactDetailsCallbacks() {
            @Override public void onSuccess(Contacts c, boolean shares, ContactsGroupType type, ContactDetails d) {
                results.add(shares ? type + " " + d.getAddress() : "not shared");
            }
        };
        // A null contact selects the overload that takes only the group id, which the shared-group
        // test uses to read alice's own entry.
        if (contact == null) contacts.getContactDetails(groupId, callbacks);
        else contacts.getContactDetails(contact, groupId, callbacks);
        return (String) next();
    }

    @Test
    public void listsAreSetChangedReadAndDeleted() {
        contacts.setGroup("close", List.of("bob", "carol"), generic);
        assertEquals("ok", next());
        contacts.addToGroup("close", List.of("dave"), generic);
        assertEquals("ok", next());
        contacts.removeFromGroup("close", List.of("bob"), generic);
        assertEquals("ok", next());
        // Trace: the list is set to bob and carol, dave is added, then bob is removed, leaving
        // carol and dave in that order.
        assertEquals(List.of("carol", "dave"), list("close"));
        contacts.deleteGroup("close", generic);
        assertEquals("ok", next());
        // A deleted list reads back as empty, not as an error.
        assertEquals(List.of(), list("close"));
    }

    @Test
    public void theUserConfigurationIsKept() {
        ContactsUserConfiguration config = new ContactsUserConfiguration();
        config.setAllowDefault(false);
        contacts.setUserConfig(config, generic);
        assertEquals("ok", next());
        contacts.getUserConfig(new ContactsGetUserConfigCallbacks() {
            @Override public void onSuccess(Contacts c, ContactsUserConfiguration got) { results.add(got.getAllowDefault()); }
        });
        assertEquals(false, next());
        // Resetting allowDefault to null stops the shared server from keeping false for later
        // tests.
        config.setAllowDefault(null);
        contacts.setUserConfig(config, generic);
        assertEquals("ok", next());
    }

    @Test
    public void groupsAreCreatedListedDescribedAndRenamed() {
        String team = createGroup("Team", ContactsGroupType.PRIVATE);
        String club = createGroup("Club", ContactsGroupType.SHARED);
        Map<String, String> mine = groups(false);
        assertEquals("Team/PRIVATE", mine.get(team));
        assertEquals("Club/SHARED", mine.get(club));
        // Besides the created groups, alice's listing includes the "_allow" group with type
        // SPECIAL.
        assertEquals("_allow/SPECIAL", mine.get("_allow"));
        contacts.setGroupName(team, "Team B", generic);
        assertEquals("ok", next());
        contacts.getGroupDetails(team, new ContactsGetGroupDetailsCallbacks() {
            @Override public void onSuccess(Contacts c, ContactGroupDetails g) { results.add(g.getName()); }
        });
        assertEquals("Team B", next());
    }

    @Test
    public void aGroupMayBeCreatedWithoutCallbacks() {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from any thread are collected here, so a crash from calling the null
        // callbacks fails the test. The previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            contacts.createGroup("Quiet", ContactsGroupType.PRIVATE, null);
            // Each poll makes a new groups(false) request and waits for its answer.
            waitFor(() -> groups(false).containsValue("Quiet/PRIVATE"));
            // The extra 200 ms gives a late response time to reach the null callbacks before
            // uncaught is checked.
            StubBackend.idleFor(200);
            assertEquals(List.of(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void contactsAreAddedFoundAndRemovedInAPrivateGroup() {
        String team = createGroup("Pals", ContactsGroupType.PRIVATE);
        contacts.addContactToGroup("bob@quaroro.test", team, generic);
        assertEquals("ok", next());
        assertEquals(Map.of("bob@quaroro.test", "PRIVATE"), members(team, false));
        assertEquals("PRIVATE bob@quaroro.test", details("bob@quaroro.test", team));
        contacts.removeContactFromGroup("bob@quaroro.test", team, generic);
        assertEquals("ok", next());
        assertEquals(Map.of(), members(team, false));
        assertEquals("not shared", details("bob@quaroro.test", team));
    }

    @Test
    public void aSharedGroupsMembersAreApprovedChangedAndRejected() throws Exception {
        String club = createGroup("Book club", ContactsGroupType.SHARED);
        ServerUser carol = new ServerUser(backend, "carol", "carol-pw");
        // carol's REST request to join as a follower appears among the group's pending contacts on
        // alice's side.
        carol.rest("POST", "contacts/groups/" + club + "/join", new JSONObject().put("type", "follower"));
        assertEquals(Map.of("carol@quaroro.test", "FOLLOWER/PENDING"), members(club, true));
        contacts.approveSharedGroupContact(club, "carol@quaroro.test", generic);
        assertEquals("ok", next());
        contacts.changeSharedGroupContact(club, "carol@quaroro.test", SharedGroupContactType.MEMBER, generic);
        assertEquals("ok", next());
        // After approval carol is ACCEPTED, and after the change she is a MEMBER; alice is listed
        // as the owner.
        assertEquals(Map.of("alice@quaroro.test", "OWNER/ACCEPTED", "carol@quaroro.test", "MEMBER/ACCEPTED"), members(club, false));
        assertEquals("SHARED alice@quaroro.test", details(null, club));
        contacts.rejectSharedGroupContact(club, "carol@quaroro.test", generic);
        assertEquals("ok", next());
        assertEquals(Map.of("alice@quaroro.test", "OWNER/ACCEPTED"), members(club, false));
    }

    @Test
    public void anInvitationIsPendingUntilJoinedAndLeft() throws Exception {
        ServerUser bob = new ServerUser(backend, "bob", "bob-pw");
        // bob creates a shared group over REST, and its id is read from the group_id field of the
        // response.
        String group = ((JSONObject) bob.rest("POST", "contacts/groups", new JSONObject().put("label", "Bob's band").put("type", "shared"))).getString("group_id");
        // Adding alice makes the group an invitation: it appears in her pending list, but not
        // among her groups until she joins.
        bob.rest("POST", "contacts/groups/" + group + "/addcontacts", new JSONArray().put(new JSONObject().put("address", "alice@quaroro.test")));
        assertEquals("Bob's band/SHARED", groups(true).get(group));
        assertFalse(groups(false).containsKey(group));
        contacts.joinSharedGroup(group, SharedGroupContactType.MEMBER, generic);
        assertEquals("ok", next());
        assertTrue(groups(false).containsKey(group));
        contacts.leaveSharedGroup(group, generic);
        assertEquals("ok", next());
        assertFalse(groups(false).containsKey(group));
    }

    @Test
    public void unknownGroupsAndMissingArgumentsAreRefused() {
        contacts.getGroupDetails("g-none", new ContactsGetGroupDetailsCallbacks() {
            @Override public void onSuccess(Contacts c, ContactGroupDetails g) { results.add("found"); }
            @Override public void onError(Contacts c, String error, String reason) { results.add(error); }
        });
        // The server's error code reaches onError unchanged.
        assertEquals("ResourceNotFound", next());
        assertEquals("ResourceNotFound", members("g-none", false));
        contacts.addContactToGroup("bob", "g-none", generic);
        assertEquals("ResourceNotFound", next());
        try {
            // A null contact throws at once, so no outcome is queued.
            contacts.addContactToGroup(null, "g-none", generic);
            throw new AssertionError("a missing contact must be refused");
        } catch (NullPointerException expected) {
        }
    }
}
