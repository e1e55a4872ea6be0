/*
 * Checks two JSON paths. CommonJsonBuilder turns a list sent as a JSON string into a list, reads
 * other type mismatches as null, and leaves null fields out when it serialises. LanvifenConvert
 * returns the parsed envelope when code is 0 and throws ErrorEntityException carrying the server's
 * code and msg otherwise.
 */
package http;

import com.syvinix.dataparser.json.CommonJsonBuilder;
import com.syvinix.http.okgoclient.exception.ErrorEntityException;
import com.syvinix.http.okgoclient.rx.convert.LanvifenConvert;
import com.syvinix.http.okgoclient.rx.entity.HttpResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class JsonParseTest {
    /**
     * Target type with list, plain-list and int fields, set by the parser with no accessors.
     */
    static class Holder {
        List<Integer> ids;
        List<String> names;
        List<Integer> plain;
        int n;
    }

    @Test
    public void listsSentAsStringsAreConvertedAndOtherMismatchesReadAsNull() {
        // "ids" is a string holding "[1,2]", "names" is an object where a list is expected, and
        // "plain" is a real array.
        Holder holder = CommonJsonBuilder.fromJson("{\"ids\":\"[1,2]\",\"names\":{\"a\":1},\"plain\":[3,4],\"n\":5}", Holder.class);
        assertEquals(List.of(1, 2), holder.ids);
        assertNull(holder.names);
        assertEquals(List.of(3, 4), holder.plain);
        assertEquals(5, holder.n);
        // A round trip through toObject and toJson must give back only plain and n, so the null
        // lists are left out.
        assertEquals("{\"plain\":[3,4],\"n\":5}", CommonJsonBuilder.toJson(CommonJsonBuilder.toObject("{\"plain\":[3,4],\"n\":5}", Holder.class)));
    }

    private static Response response(String body) {
        // OkHttp's Response.Builder needs a request, protocol, code and message before build, so
        // fixed values fill them around the given JSON body.
        return new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
    }

    @Test
    public void lanvifenConvertRaisesTheServersErrorEnvelope() throws Throwable {
        // The empty anonymous subclass lets the converter read its full generic type; code 0
        // returns the parsed result.
        HttpResult<String> ok = new LanvifenConvert<HttpResult<String>>() {
        }.convertResponse(response("{\"code\":0,\"data\":\"abc\"}"));
        assertEquals("abc", ok.getData());
        try {
            // Code 401 must throw with the server's code and msg; fail() catches the case where
            // nothing is thrown.
            new LanvifenConvert<HttpResult<String>>() {
            }.convertResponse(response("{\"code\":401,\"msg\":\"login again\"}"));
            fail();
        } catch (ErrorEntityException e) {
            assertEquals(401, e.getErrorEntity().getCode());
            assertEquals("login again", e.getErrorEntity().getErrorMsg());
        }
    }
}
