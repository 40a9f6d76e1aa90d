package net.solledor.geolib.accelerometer;

/**
 * One accelerometer sample with the magnetometer reading taken with it.
 */
public class AccelerometerRecord {
    private float x;
    private float y;
    private float z;
    private AccelerometerRecord magnet;

    public AccelerometerRecord(float[] acceleration, float[] magnet) {
        this(acceleration, new AccelerometerRecord(magnet, (AccelerometerRecord) null));
    }

    private AccelerometerRecord(float[] values, AccelerometerRecord magnet) {
        this.x = values[0];
        this.y = values[1];
        this.z = values[2];
        this.magnet = magnet;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    /**
     * The magnetometer reading; never null for a sample.
     */
    public AccelerometerRecord getMagnet() {
        return magnet;
    }
}
