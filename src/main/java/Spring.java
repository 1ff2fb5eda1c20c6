/**
 * Distance constraint between two bodies; the rest length is fixed at construction.
 */
public final class Spring {
    int stiffness; // scales the correction while the spring is shorter than its rest length
    Body bodyA;
    Body bodyB;

    // cached computation values
    private int restDist;
    private int dx, dy, dist;
    public  int slack;

    public Spring(final Body bodyA, final Body bodyB, final int stiffness) {
        this.stiffness = stiffness;
        this.bodyA = bodyA;
        this.bodyB = bodyB;
        // initialize rest length as current distance between bodies
        this.dx = this.bodyA.posX - this.bodyB.posX;
        this.dy = this.bodyA.posY - this.bodyB.posY;
        this.dist = GameEngine.computeRatio(this.dx, this.dy);
        // The rest length is the distance at creation, so bodies must be placed before the spring
        // is built.
        this.restDist = (dist);
    }

    // Distance constraint: moves both bodies so their distance returns to restDist
    public final void satisfy() {
        // Nothing to do when both ends are pinned
        if (this.bodyA.pinned && this.bodyB.pinned) {
            return;
        }

        this.dx = this.bodyA.posX - this.bodyB.posX;
        this.dy = this.bodyA.posY - this.bodyB.posY;
        this.dist = (GameEngine.computeRatio(this.dx, this.dy));

        // relative distance error in 8-bit fixed point
        int ratio = this.dist - this.restDist << 8;
        // With both ends on one point there is no direction to push along: dx and dy are 0.
        ratio = this.dist == 0 ? 0 : ratio / this.dist;
        // Stiffness scales only compression; stretching is always corrected in full.
        if (ratio < 0) {
            ratio = ratio * this.stiffness >> 8;
        }
        final int corrX = dx * ratio >> 8;
        final int corrY = dy * ratio >> 8;

        // Split correction based on inverse masses
        final int invMass1 = this.bodyA.invMass;
        final int invMass2 = this.bodyB.invMass;

        // Both invMass 0 would divide by zero, which is why springs with both ends pinned return
        // early; two very heavy unpinned bodies still reach it.
        final int totalInvMass = (invMass1 + invMass2);

        if (!this.bodyA.pinned) {
            final int moveX = corrX * invMass1 / totalInvMass;
            final int moveY = corrY * invMass1 / totalInvMass;
            this.bodyA.posX -= moveX;
            this.bodyA.posY -= moveY;

            // When stretched, also shift the previous position, scaled by damping
            if (ratio > 0) {
                this.bodyA.prevX -= moveX * GameConfig.damping >> 8;
                this.bodyA.prevY -= moveY * GameConfig.damping >> 8;
            }
        }

        if (!this.bodyB.pinned) {
            final int moveX = corrX * invMass2 / totalInvMass;
            final int moveY = corrY * invMass2 / totalInvMass;
            this.bodyB.posX += moveX;
            this.bodyB.posY += moveY;

            if (ratio > 0) {
                this.bodyB.prevX += moveX * GameConfig.damping >> 8;
                this.bodyB.prevY += moveY * GameConfig.damping >> 8;
            }
        }
    }

}
