/*
 * Checks how RestResponse reads the server envelope. Object and array data pass through unchanged,
 * and a refusal without data gets an empty object. Bodies that are not an envelope, such as HTML
 * or JSON with no "code", give a non-zero code with object data.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RestResponseTest {

    @Test
    public void objectDataOfASuccessfulEnvelope() throws Exception {
        RestResponse response = new RestResponse("{\"code\":0,\"message\":\"ok\",\"data\":{\"token\":\"t1\"}}");
        assertEquals(0, response.getCode());
        assertEquals("ok", response.getMessage());
        assertEquals("t1", ((JSONObject) response.getData()).getString("token"));
    }

    @Test
    public void arrayDataAndARefusal() {
        RestResponse list = new RestResponse("{\"code\":0,\"message\":\"\",\"data\":[{\"code\":\"A\"},{\"code\":\"B\"}]}");
        assertEquals(2, ((JSONArray) list.getData()).length());

        RestResponse refused = new RestResponse("{\"code\":1,\"message\":\"no\"}");
        assertEquals(1, refused.getCode());
        // Missing data falls back to a new JSONObject, which prints as "{}".
        assertEquals("{}", refused.getData().toString());
    }

    @Test
    public void aBodyThatIsNoEnvelopeGivesANonZeroCode() {
        for (String body : new String[]{"", "<html>Bad Gateway</html>", "{\"message\":\"no code\"}"}) {
            RestResponse response = new RestResponse(body);
            // Only a non-zero code is required, not a particular value.
            assertNotEquals(0, response.getCode());
            assertTrue(response.getData() instanceof JSONObject);
        }
    }
}
