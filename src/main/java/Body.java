/**
 * Point mass moved by Verlet integration: velocity is never stored, only derived from the current
 * and previous positions.
 */
public final class Body {

    public int posX;
    public int posY;

    public int prevX;             // previous position; velocity = pos - prev
    public int prevY;
    private int accumX;
    private int accumY;
    private int savedX;           // temp storage for integration
    private int savedY;

    private int drag;

    public int mass;              // arbitrary units (100000 for pinned)
    public int invMass;           // 1/mass, fixed point 8-bit (256 = 1.0)
    public int friction;          // summed with the other body's friction to reduce restitution
    public boolean pinned;
    public int drive;             // drive force of a driven wheel, applied along the ground

    private int normalX;
    private int normalY;
    private int bounceX;
    private int bounceY;

    public int group;

    /**
     * The previous position starts equal to the position, so a new body has zero velocity.
     */
    public Body(final int posX, final int posY, final boolean pinned, final int mass,
            final int drag, final int friction) {
        this.posX =posX;
        this.posY =posY;
        prevX =posX;
        prevY =posY;
        this.pinned = pinned;
        this.accumX = 0;
        this.accumY = 0;

        this.normalX = this.normalY = this.bounceX = this.bounceY = 0;

        // A pinned body gets invMass 0, so forces and mass-split corrections leave it in place;
        // the passed mass is ignored.
        if (this.pinned) {
            this.mass = 100000;
            this.invMass = 0;
        } else {
            this.mass = mass;
            // Integer division: mass 1 gives 256, mass 3 gives 85, and any mass above 256 gives 0
            // so forces no longer move the body. Mass 0 throws.
            this.invMass = 0x100 / mass; // 1/mass in 8-bit fixed point (256 = 1.0)
        }
        this.drag = drag;
        this.friction = friction;
    }

    private static final int MASS_SHIFT = 8; // invMass is fixed-point 8-bit

    /**
     * Resets the previous position too, so teleporting does not create a velocity jump.
     */
    public final void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
        prevX = posX;
        prevY = posY;
    }

    public final int getVelocityX() {
        // Verlet: speed = current pos - previous pos
        return posX - prevX;
    }

    public final int getVelocityY() {
        return posY - prevY;
    }

    /**
     * Velocity is set by moving the previous position, leaving the current position unchanged.
     */
    public final void setVelocity(final int vx, final int vy) {
        prevX = posX - vx;
        prevY = posY - vy;
    }

    public final void applyForce(final int forceX, final int forceY) {
        // Force scaled by invMass (fixed-point 8-bit), accumulated into accumX/accumY
        final int accel_x = (forceX * this.invMass) >> MASS_SHIFT;
        final int accel_y = (forceY * this.invMass) >> MASS_SHIFT;
        this.accumX += accel_x;
        this.accumY += accel_y;
    }

    public final void applyForceY(final int forceX, final int forceY) {
        // Adds forceY unscaled by mass; forceX is not applied
        this.accumX = accumX ;
        this.accumY += forceY ;
    }

    /** One step under gravity: the force is added unscaled by mass, as applyForceY does. */
    public final void integrate(final int gravityX, final int gravityY) {
        applyForceY(gravityX, gravityY);
        integrate(0);
    }

    /**
     * Air drag: the velocity loses drag * dt / 65536 of itself (a wheel with 140 loses about
     * 0.6% per sub-step of 3); bodies made with 0 keep it.
     */
    public final void applyDamping(final int dt) {
        prevX += (posX - prevX) * this.drag * dt >> 16;
        prevY += (posY - prevY) * this.drag * dt >> 16;
    }

    // Verlet integration step; the argument is not used
    public final void integrate(int approxDt8) {
        if (this.pinned) {
            return;
        }

        this.savedX = posX;
        this.savedY = posY;

        // accumulated forces are scaled by 3/256 twice
        final int ax = (this.accumX * 3) >> 8;
        final int ay = (this.accumY * 3) >> 8;

        // speed = (pos - prev) + scaled acceleration, clamped to the speed limit
        int vx = this.getVelocityX() + ((ax * 3)>> 8);
        int vy = this.getVelocityY() + ((ay * 3)>> 8);
        // Squares are pre-shifted by 8 to limit overflow; the comparison is between squared
        // speeds, so no square root is needed unless the limit is reached.
        if (GameConfig.bonusActive ? (((vx * vx >> 8) + (vy * vy >> 8)) >= (GameConfig.bonusSpeedLimit * GameConfig.bonusSpeedLimit >> 8)) : (((vx * vx >> 8) + (vy * vy >> 8)) >= (GameConfig.speedLimit * GameConfig.speedLimit >> 8))) {
            final int speed = GameEngine.computeRatio(vx, vy);
            final int cs = GameConfig.bonusActive ? GameConfig.bonusSpeedLimit : GameConfig.speedLimit;
            // Rescales the velocity to the limit: speed 20 with limit 10 gives invSpeed 128,
            // halving each component.
            final int invSpeed = (cs << 8) / speed;
            vx = vx * invSpeed >> 8;
            vy = vy * invSpeed >> 8;
        }
        this.posX += vx;
        this.posY += vy;

        // The position before this step becomes the previous position
        this.prevX = this.savedX;
        this.prevY = this.savedY;

        // Clear accumulated forces
        this.accumY = 0;
        this.accumX = 0;
    }

    // Collision resolution via penetration depth split by mass and restitution
    public final void resolveCollision(final Body other, final int normalX, final int normalY,
            final int penetration) {
        // Full correction along the normal; this body's share is taken by mass below
        final int fullCorrX = (normalX * penetration) >> 8;
        final int fullCorrY = (normalY * penetration) >> 8;

        // Restitution coefficient: 256 - (friction + other friction), clamped to 0..256
        int restitution = 256 - (this.friction + other.friction);
        if (restitution > 256) {
            restitution = 256;
        } else if (restitution < 0) {
            restitution = 0;
        }
        // For the anchor body, any contact other than a normal of exactly -256 in Y keeps full
        // restitution.
        if (this == GameConfig.ghostBall && normalY != -256) {
            restitution = 256;
        }

        final int otherMass = other.mass;
        final int thisMass = this.mass;

        final int totalMass = thisMass + otherMass;

        boolean needsResolve = collide(normalX, normalY, this);

        if (needsResolve) {
            // This body moves by the other body's share of the total mass: the lighter body is
            // moved more.
            int corrX = fullCorrX * otherMass / totalMass;
            int corrY = fullCorrY * otherMass / totalMass;
            this.bounceX = this.bounceX * restitution >> 8;
            this.bounceY = this.bounceY * restitution >> 8;
            int correctedVx = 0 + this.bounceX;
            int correctedVy = 0 + this.bounceY;
            if (!this.pinned) {
                this.posX += corrX;
                this.posY += corrY;
                // After a hit the new velocity is only the scaled tangential part; the velocity
                // component into the surface is dropped.
                this.setVelocity(correctedVx, correctedVy);
            }
        }
    }

    // Splits the body's velocity into normal and tangential parts when it moves into the surface
    private boolean collide(int normalX, int normalY, Body body) {
        int velocityX = body.getVelocityX();
        int velocityY = body.getVelocityY();
        int velocityDot = (((normalX * velocityX) >> 8) + ((normalY * velocityY) >> 8));

        // Only bodies moving into the surface are resolved; a body separating or sliding along it
        // is left alone.
        if (velocityDot < 0) {
            // Velocity going into surface: decompose
            body.normalX = normalX * velocityDot >> 8;
            body.normalY = normalY * velocityDot >> 8;
            body.bounceX = velocityX - body.normalX;
            body.bounceY = velocityY - body.normalY;
            return true;
        }
        return false;
    }

}
