package shark.asphalt3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * The rules the cars follow on a road laid out here: lanes and turning of the other cars, contact
 * between two car boxes, and where traffic appears.
 */
public class CarRulesTest {
    private static final Vector3D AXIS = new Vector3D(4096, 0, 0);
    private static final Vector3D SIDE = new Vector3D(0, 0, 4096);
    private static final int[] SIZE = {100, 100, 50};

    private static Road road(int segments) {
        Road road = new Road();
        road.segmentCount = segments;
        road.vertices = new int[segments * 72];
        return road;
    }

    @Test
    public void otherCarsKeepToTheirLaneAndFaceTheirHeading() {
        Road road = road(4);
        // segment 0's centre point at the origin, the road's left edge 400 away along -x
        road.vertices[3] = -400;
        CarController.init(road, new Car(), 1, false);
        CarController car = new CarController();
        car.sign = 1;
        car.lane = 0;
        car.moveAlong(0);
        assertEquals("lane 0 takes 45% of the half width", -180, car.targetPos.x);
        car.lane = 1;
        car.moveAlong(0);
        assertEquals("lane 1 takes 90%", -360, car.targetPos.x);

        car.heading.set(0, 0, 100);
        AffineTrans transform = car.getTransform();
        assertEquals("forward stays of unit length", 4096, transform.m22);
        assertEquals(0, transform.m02);
    }

    @Test
    public void aContactIsReportedOnTheSideItTouches() {
        Car car = new Car();
        Vector3D push = new Vector3D();
        // behind the middle but closer to the right side than to the back
        assertEquals(Car.HIT_RIGHT, car.boxOverlap(AXIS, SIDE, SIZE, new Vector3D(-10, 0, 40), push));
        assertEquals("pushed out to the right", 10, push.z);

        // a car alike, behind and to the right: its front corner is in this car's rear left, and
        // this car's rear right corner is in it
        int hit = car.resolveCorners(AXIS, SIDE, AXIS, SIDE, SIZE, SIZE, new Vector3D(-180, 0, 20), push);
        assertEquals(Car.HIT_BACK | Car.HIT_LEFT | Car.HIT_RIGHT, hit);
    }

    @Test
    public void trafficReturnsToTheFirstSpanOnTheNextLap() throws Exception {
        Road road = road(120);
        Car player = new Car();
        TrackData track = new TrackData(1);
        track.checkpointCount = 2;
        track.checkpoints = new short[][] {{0, 40, 0, 0, 0}, {60, 100, 0, 0, 0}};
        Traffic traffic = new Traffic(road, player, track, null, true, 0, 1, false);
        Emulator.set(traffic, "rng", new Random(1));
        Method spawn = Traffic.class.getDeclaredMethod("spawnTraffic");
        spawn.setAccessible(true);
        // a lap and a half; the first span's cars are left behind at segment 60
        for (int step = 0; step < 180; step++) {
            player.segment = step % 120;
            for (CarController car : traffic.cars) {
                car.ready &= player.segment != 60;
            }
            spawn.invoke(traffic);
        }
        boolean inFirstSpan = false;
        for (CarController car : traffic.cars) {
            inFirstSpan |= car.ready && car.segment <= 40;
        }
        assertTrue("cars in the first span again", inFirstSpan);
    }
}
