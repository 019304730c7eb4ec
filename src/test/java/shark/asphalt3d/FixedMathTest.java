package shark.asphalt3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * The fixed-point rules as Road and Matrix34 use them, on roads laid out here point by point.
 */
public class FixedMathTest {
    /** A closed road of straight segments; centre point k of each row is given, rows 400 apart. */
    private static Road road(int[][] centres) throws Exception {
        Road road = new Road();
        int count = centres.length;
        road.segmentCount = count;
        road.vertices = new int[count * 72];
        for (int k = 0; k < count; k++) {
            int[] previous = centres[(k + count - 1) % count];
            int[] current = centres[k];
            // slot 1, vertex 1 is this row's centre and vertex 2 the previous row's
            System.arraycopy(current, 0, road.vertices, k * 72 + 12 + 3, 3);
            System.arraycopy(previous, 0, road.vertices, k * 72 + 12 + 6, 3);
        }
        Method init = Road.class.getDeclaredMethod("initHeadings", int[].class, int.class);
        init.setAccessible(true);
        init.invoke(road, road.vertices, count);
        return road;
    }

    /** The direction that Car.initCar gives the car for a heading. */
    private static Vector3D forward(int heading) {
        Matrix34 rotation = new Matrix34();
        rotation.setRotationX(0);
        rotation.rotateY(heading);
        Vector3D forward = new Vector3D();
        rotation.rotateVector(new Vector3D(-4096, 0, 0), forward);
        return forward;
    }

    @Test
    public void straightSegmentsGetTheHeadingThatTurnsTheCarAlongThem() throws Exception {
        // a square loop: along +z, then -x, then -z, then +x
        Road road = road(new int[][] {{0, 0, 400}, {0, 0, 800}, {-400, 0, 800}, {-800, 0, 800},
                {-800, 0, 400}, {-800, 0, 0}, {-400, 0, 0}, {0, 0, 0}});
        int[] expected = {512, 512, 0, 0, 1536, 1536, 1024, 1024};
        for (int k = 0; k < expected.length; k++) {
            assertEquals("heading of segment " + k, expected[k], road.headings[k]);
            assertEquals("pitch of segment " + k, 0, road.pitches[k]);
        }
        Vector3D alongZ = forward(road.headings[0]);
        assertEquals(0, alongZ.x);
        assertEquals(4096, alongZ.z);
        Vector3D alongMinusX = forward(road.headings[2]);
        assertEquals(-4096, alongMinusX.x);
        assertEquals(0, alongMinusX.z);
        // each corner turns a quarter turn the same way; a flat road keeps the identity tilt
        assertEquals(-512, road.headingDelta(1));
        assertEquals(-512, road.headingDelta(7));
        assertEquals(0, road.headingDelta(0));
        assertEquals(16384, road.slopeMatrices[3].m11);
    }

    @Test
    public void headingsFollowOddAnglesAndClimbingSegmentsPitchUp() throws Exception {
        // 30 degrees off +z towards -x, climbing 1 in 2 on the second segment
        Road road = road(new int[][] {{0, 0, 0}, {-200, 0, 346}, {-400, 200, 692}});
        assertEquals(512 - 171, road.headings[1], 2);
        assertEquals(0, road.pitches[1]);
        assertEquals(512 - 171, road.headings[2], 2);
        assertEquals(Math.round(Math.atan(0.5) * 1024 / Math.PI), road.pitches[2], 2);
        Vector3D forward = forward(road.headings[1]);
        assertEquals(-2048, forward.x, 16);
        assertEquals(3547, forward.z, 16);
    }

    /**
     * Two straight segments along -x, 1200 long, whose seven points across lie at z -400, -300,
     * -150, 0, 150, 300, 400, with walls 200 high on points 1, 5, 0 and 6.
     */
    private static Road walledRoad() throws Exception {
        Road road = road(new int[][] {{0, 0, 0}, {-1200, 0, 0}});
        int[] across = {-400, -300, -150, 0, 150, 300, 400};
        int[] wallPoints = {1, 5, 0, 6};
        int[] wallVertices = new int[2 * 48];
        for (int seg = 0; seg < 2; seg++) {
            int x0 = seg == 0 ? 0 : -1200;
            int x1 = seg == 0 ? -1200 : 0;
            for (int k = 0; k < 3; k++) {
                int[] left = {3 - k, 2 - k};
                int[] right = {4 + k, 3 + k};
                int[][] sides = {left, right};
                for (int side = 0; side < 2; side++) {
                    int a = across[sides[side][0]];
                    int b = across[sides[side][1]];
                    int[] quad = {x1, 0, a, x1, 0, b, x0, 0, b, x0, 0, a};
                    System.arraycopy(quad, 0, road.vertices, seg * 72 + (2 * k + side) * 12, 12);
                }
            }
            for (int slot = 0; slot < 4; slot++) {
                int z = across[wallPoints[slot]];
                int[] quad = {x1, 0, z, x1, 200, z, x0, 200, z, x0, 0, z};
                System.arraycopy(quad, 0, wallVertices, seg * 48 + slot * 12, 12);
            }
        }
        set(road, "wallVertices", wallVertices);
        set(road, "segmentSections", new short[2]);
        set(road, "cellData", new short[][] {{0, 0, 0, 1, 1, 1, 1}});
        return road;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void lineOfSightIsBlockedOnlyBeyondOneWall() throws Exception {
        Road road = walledRoad();
        Vector3D player = new Vector3D(-100, 50, 0);
        assertTrue(road.isLineOfSightClear(0, 1, player, new Vector3D(-1000, 50, 100)));
        assertTrue("one wall between", road.isLineOfSightClear(0, 1, player, new Vector3D(-1000, 50, 350)));
        assertFalse("two walls between", road.isLineOfSightClear(0, 1, player, new Vector3D(-1000, 50, 500)));
        assertTrue("under the road alone", road.isLineOfSightClear(0, 1, player, new Vector3D(-1000, -50, 100)));
    }
}
