/*
 * Feeds JSON bodies, wrapped as successful 200 results, to UsersListParser, WhoIsHereParser and
 * ToggleBlockUserParser, and compares each parsed user flattened to one line. It checks how
 * friendship status follows the flag fields, which entries are dropped, how relative photo paths
 * become absolute, and that each malformed answer throws HttpResponseException with status 513.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dorbetor.megafleet.java.models.User;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResultParser;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;

import org.apache.http.client.HttpResponseException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The parsers of users and user lists as the server answers them. */
@RunWith(RobolectricTestRunner.class)
public class UsersListParserTest {

    /**
     * Only the body varies between cases; outcome, code and reason are always Success, 200 and OK.
     */
    static MFHttpRequestResult answer(String body) {
        return new MFHttpRequestResult(MFHttpRequestResult.Outcome.Success, 200, "OK", new MFHttpStringEntity(body));
    }

    /**
     * Joins seven fields with spaces, so an empty nickname or photo url shows as two spaces in a
     * row, as in "b  Invited".
     */
    static List<String> describe(List<User> users) {
        List<String> rows = new ArrayList<>();
        for (User user : users) {
            rows.add(user.getIdOnServer() + " " + user.getNickname() + " " + user.getFriendshipStatus() + " "
                    + user.isBlocked() + " " + user.isOnline() + " " + user.getPhotoUrl() + " " + user.getPositionJson());
        }
        return rows;
    }

    @Test
    public void statusComesFromTheFlagsAndUsersWithoutIdOrEmailAreSkipped() throws Exception {
        List<User> users = new UsersListParser().parse(answer("[{Id:'a',Email:'a@x',NickName:'ann',IsFriend:true,IsRequestSentFrom:true,"
                + "PhotoUrl:'http://h/a.png',Position:{Latitude:1}},{Id:'b',Email:'b@x',IsRequestSentFrom:true,IsRequestSentTo:true,"
                + "Position:null},{Id:'c',Email:'c@x',IsRequestSentTo:true,IsBlocked:true,IsActive:true},{Id:'d',Email:'d@x',NickName:null},"
                + "{Id:'e',Email:null},{Email:'f@x'}]"));
        // a is Friend despite IsRequestSentFrom, b with both request flags is Invited, c with
        // IsRequestSentTo is WaitingForAcceptance with IsBlocked and IsActive as its last two
        // flags, and d with no flags is Unknown. e (null Email) and f (no Id) are dropped, and the
        // Position object comes back as JSON text.
        assertEquals(List.of("a ann Friend false false http://h/a.png {\"Latitude\":1}", "b  Invited false false  null",
                "c  WaitingForAcceptance true true  null", "d  Unknown false false  null"), describe(users));

        List<User> contacts = new WhoIsHereMFHttpRequest.WhoIsHereParser().parse(answer("{InviteToFriends:[{Id:'o',Email:'o@x',"
                + "PhotoUrl:'/Content/o.png'}],AlreadyFriends:[{Id:'f',Email:'f@x',IsFriend:true,PhotoUrl:'/Content/f.png'},{Id:'x'}]}"));
        // AlreadyFriends entries come before InviteToFriends ones, {Id:'x'} without an Email is
        // skipped, and each relative photo path gains the server's base.
        assertEquals(List.of("f  Friend false false http://fleet-api.example/Content/f.png null",
                "o  Unknown false false http://fleet-api.example/Content/o.png null"), describe(contacts));
    }

    @Test
    public void blockAnswerIsABooleanAndMalformedAnswersThrow() throws Exception {
        assertEquals(true, new ToggleBlockUserMFHttpRequest.ToggleBlockUserParser().parse(answer("true")));
        assertEquals(false, new ToggleBlockUserMFHttpRequest.ToggleBlockUserParser().parse(answer("false")));
        // In turn: an object where a list is expected, a list element that is not an object, a
        // WhoIsHere answer without InviteToFriends, and a quoted string where a boolean is
        // expected.
        Object[][] cases = {{new UsersListParser(), answer("{}")}, {new UsersListParser(), answer("[1]")},
                {new WhoIsHereMFHttpRequest.WhoIsHereParser(), answer("{AlreadyFriends:[]}")},
                {new ToggleBlockUserMFHttpRequest.ToggleBlockUserParser(), answer("'yes'")}};
        for (Object[] malformed : cases) {
            assertEquals(513, assertThrows(HttpResponseException.class,
                    () -> ((MFHttpRequestResultParser<?>) malformed[0]).parse((MFHttpRequestResult) malformed[1])).getStatusCode());
        }
    }
}
