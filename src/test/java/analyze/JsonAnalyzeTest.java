/*
 * Checks how JsonAnalyze.LandStateJsonAnalyze turns a login reply string into a LandState. It
 * covers three cases: a full reply with a nested query object, a reply too short to be parsed, and
 * a reply that carries only the top-level fields.
 */
package analyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import entity.LandState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonAnalyzeTest {

    /**
     * TOP has no closing brace, so each test finishes the object itself, either with a query
     * member and two braces or with a single brace.
     */
    private static final String TOP = "{\"status\":\"1\",\"uuid\":\"u-1\",\"user_id\":\"7\","
            + "\"nickname\":\"爱丽丝\",\"connection_mode\":\"0\"";

    @Test
    public void aLoginReplyFillsTheLandState() {
        StringBuilder query = new StringBuilder();
        // Builds the query object's members from a space-separated key list, each with an empty
        // string value; the first key gets no leading comma, so the result is valid JSON.
        for (String k : ("id install_status email address note feedback img_num img_str1 img_str2 img_str3 "
                + "img_str4 img_str5 date orderNum workerPhone workerName orderStatus charge province city "
                + "time timeVal orderStatusShow").split(" ")) {
            query.append(query.length() == 0 ? "" : ",").append('"').append(k).append("\":\"\"");
        }
        LandState state = JsonAnalyze.LandStateJsonAnalyze(TOP + ",\"query\":{" + query + "}}");
        // The status is parsed as a number, so this holds for the "1" that TOP carries.
        assertEquals(1, Integer.parseInt(state.getStatus()));
        assertEquals("爱丽丝", state.getNickname());
    }

    @Test
    public void aShortReplyIsAFailureWhateverItSays() {
        // 20 characters or fewer is never parsed, even when it says status 1
        LandState state = JsonAnalyze.LandStateJsonAnalyze("{\"status\":\"1\"}");
        assertEquals("0", state.getStatus());
        assertNull(state.getNickname());
    }

    @Test
    public void aReplyWithoutQueryKeepsTheTopLevelFields() {
        // The object closes right after connection_mode, so no query key exists, yet status and
        // nickname are still read from the top level.
        LandState state = JsonAnalyze.LandStateJsonAnalyze(TOP + "}");
        assertEquals("1", state.getStatus());
        assertEquals("爱丽丝", state.getNickname());
    }
}
