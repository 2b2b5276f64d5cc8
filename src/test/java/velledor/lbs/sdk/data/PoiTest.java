/*
 * Checks the Poi lookups: listing the fixture site's POIs, filtering by an information key, and
 * the typed getters. The getters take either a value of the right type or its text.
 */
package velledor.lbs.sdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velledor.lbs.sdk.SiteFixture;

@RunWith(RobolectricTestRunner.class)
public class PoiTest {

    @Test
    public void listsTheSitesShops() throws Exception {
        SiteFixture.install(RuntimeEnvironment.getApplication());
        List<Poi> pois = Poi.ListPoi();
        // toString of the list gives the POI names, in this order.
        assertEquals("[Bookshop, Cafe, Canteen]", pois.toString());
        Location cafe = pois.get(1).getLocation();
        assertEquals(75, cafe.x, 0);
        assertEquals(75, cafe.y, 0);
        assertEquals("5F", cafe.areaId);
        assertEquals("Coffee and snacks", pois.get(1).getInformationAsString("description"));
        assertEquals("[Bookshop, Cafe]", Poi.ListPoiBy("area_id", "5F").toString());
        // A partial name, here Ca, matches both Cafe and Canteen.
        assertEquals("[Cafe, Canteen]", Poi.ListPoiBy("name", "Ca").toString());
    }

    @Test
    public void lookupsOfValuesTheShopsDoNotHaveMatchNone() throws Exception {
        SiteFixture.install(RuntimeEnvironment.getApplication());
        // Keys the shops lack match nothing, whatever the type of the value asked for.
        assertEquals("[]", Poi.ListPoiBy("floor", "5F").toString());
        assertEquals("[]", Poi.ListPoiBy("level", 5).toString());
        assertEquals("[]", Poi.ListPoiBy("width", 2.5f).toString());
        assertEquals("[]", Poi.ListPoiBy("open", true).toString());
    }

    @Test
    public void typedLookupsTakeValuesOrTheirText() {
        Map<String, Object> info = new HashMap<>();
        info.put("level", 4);
        info.put("floor", "3");
        info.put("width", "2.5");
        info.put("corridor", Boolean.TRUE);
        info.put("open", "TRUE");
        info.put("danger", "yes");
        // A POI built by hand, with id 7, no location and only this information map.
        Poi poi = new Poi("7", null, info);
        assertEquals(Integer.valueOf(4), poi.getInformationAsInteger("level"));
        // The text "3" is parsed into Integer 3, just as the stored Integer 4 is returned as is.
        assertEquals(Integer.valueOf(3), poi.getInformationAsInteger("floor"));
        assertEquals(2.5f, poi.getInformationAsFloat("width"), 0);
        assertTrue(poi.getInformationAsBoolean("corridor"));
        assertTrue(poi.getInformationAsBoolean("open"));
        // TRUE in capitals counts as true, but "yes" gives false.
        assertFalse(poi.getInformationAsBoolean("danger"));
        assertEquals("4", poi.getInformationAsString("level"));
    }
}
