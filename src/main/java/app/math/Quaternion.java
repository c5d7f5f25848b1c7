/*
 * Mutable quaternion whose operations work in place: build from axis and angle, pre-multiply by
 * another, renormalize, copy, and rotate a vector by the conjugate. Results go into this object or
 * a caller's array.
 */
package app.math;

/** Unit quaternion: q = w + xi + yj + zk. Identity = (0, 0, 0, 1). Mutable, zero-alloc. */
public final class Quaternion {

    /**
     * w starts at 1 so a new instance is the identity rotation.
     */
    public float x, y, z, w = 1;

    /**
     * The axis must be unit length for a unit result; the angle is in radians and halved because a
     * quaternion encodes half the rotation.
     */
    public final void setFromAxisAngle(float ax, float ay, float az, float angle) {
        float half = angle * 0.5f;
        float s = (float) Math.sin(half);
        x = ax * s;
        y = ay * s;
        z = az * s;
        w = (float) Math.cos(half);
    }

    /** Replaces this quaternion with o * this. */
    public final void multiply(Quaternion o) {
        float ow = o.w, ox = o.x, oy = o.y, oz = o.z;
        // All components are copied first, so o may be this same object.
        float tw = w, tx = x, ty = y, tz = z;
        x = oy * tz + (ox * tw + ow * tx) - oz * ty;
        y = oz * tx + (oy * tw + (ow * ty - ox * tz));
        z = oz * tw + (ox * ty + ow * tz - oy * tx);
        w = ow * tw - ox * tx - oy * ty - oz * tz;
    }

    public final void normalize() {
        float len = (float) Math.sqrt(w * w + (z * z + (y * y + x * x)));
        // A near-zero length resets to identity instead of dividing by almost zero.
        if (len > 1e-9f) {
            float inv = 1f / len;
            x *= inv;
            y *= inv;
            z *= inv;
            w *= inv;
        } else {
            x = y = z = 0;
            w = 1;
        }
    }

    /**
     * Rotate vector (vx, vy, vz) by the inverse (conjugate) of this quaternion.
     * Result written to [out] (3 floats).
     */
    public final void rotateVector(float vx, float vy, float vz, float[] out) {
        // out = v + w * t + cross(t, q.xyz), with t = 2 * cross(v, q.xyz)
        float cx = (z * vy + -y * vz) * 2f;
        float cy = (x * vz + -z * vx) * 2f;
        float cz = (y * vx + -x * vy) * 2f;
        out[0] = z * cy + -y * cz + (w * cx + vx);
        out[1] = x * cz + -z * cx + (w * cy + vy);
        out[2] = y * cx + -x * cy + (w * cz + vz);
    }

    /**
     * Copies values, so later changes to o do not affect this.
     */
    public final void set(Quaternion o) {
        x = o.x;
        y = o.y;
        z = o.z;
        w = o.w;
    }
}
