/*
 * Animates projectiles or a spark burst launched from a unit and, for team 1 units, takes hit
 * points from units the projectiles touch. The constructor loads a frame strip chosen by the
 * source's skillId and spawnParticles fills the particle array; update then moves particles once
 * per tick and, when all are spent, frees frames and particles and sets finished. draw paints the
 * live particles offset by the caller's origin. Kind -1 produces randomly scattered squares that
 * deal no damage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ParticleEffect {
	public int age;
	public boolean finished;
	public Unit source;
	public byte slot;
	public Image[] frames;
	public Record[] particles;
	public byte[] spawnOrder;
	public int kind;
	public byte direction;
	public GameCanvas game;

	public ParticleEffect(byte slot, Unit source, GameCanvas game, int x, int y) {
		// Used only for kind 7, which creates one particle in each of the eight directions in this
		// order.
		this.spawnOrder = new byte[]{5, 3, 6, 4, 8, 1, 7, 2};
		this.slot = slot;
		this.source = source;
		this.game = game;
		this.finished = false;
		this.kind = this.source.skillId;
		if (this.kind >= 0 && this.frames == null) {
			Image image = GameCanvas.menuPak.getImage(new StringBuffer("/m").append(this.kind).append(".i").toString());
			// The image is a strip of square frames: 48 by 16 gives 3 frames 16 wide; a strip
			// narrower than tall gives 0, forced to 1.
			int frameCount = image.getWidth() / image.getHeight();
			if (frameCount == 0) {
				frameCount = 1;
			}
			this.frames = GameCanvas.splitImage(image, image.getWidth() / frameCount, image.getHeight(), -1);
		}
		spawnParticles(x, y);
	}

	// Builds a particle that starts at the unit and flies in one of eight directions.
	public Record createParticle(int direction, int x, int y) {
		// Directions 1 to 4 move moveStep * 2 pixels per tick on one axis and zero the other
		// offset; 5 to 8 move moveStep * 2 - 2 on both axes, so moveStep 3 gives 6 straight or 4
		// and 4 diagonal. Directions 5 and 8 mirror the x offset; any other direction leaves
		// velocity at 0.
		int yVelocity = 0;
		int xVelocity = 0;
		Record p = new Record();
		switch (direction) {
			case 1 :
				xVelocity = 0;
				yVelocity = this.source.moveStep * 2;
				y = 0;
				break;
				
			case 2 :
				xVelocity = -this.source.moveStep * 2;
				yVelocity = 0;
				x = 0;
				break;
				
			case 3 :
				xVelocity = 0;
				yVelocity = -this.source.moveStep * 2;
				y = 0;
				break;
				
			case 4 :
				xVelocity = this.source.moveStep * 2;
				yVelocity = 0;
				x = 0;
				break;
			case 5 :
				xVelocity = -this.source.moveStep * 2+2;
				yVelocity = -this.source.moveStep * 2+2;
				x = -x;
				break;
				
			case 6 :
				xVelocity = this.source.moveStep * 2-2;
				yVelocity = -this.source.moveStep * 2+2;
				break;
				
			case 7 :
				xVelocity = -this.source.moveStep * 2+2;
				yVelocity = this.source.moveStep * 2-2;
				break;
				
			case 8 :
				xVelocity = this.source.moveStep * 2-2;
				yVelocity = this.source.moveStep * 2-2;
				x = -x;
				break;
		}

		p.x = this.source.posX + x;
		p.y = this.source.posY + y;
		p.dx = xVelocity;
		p.dy = yVelocity;	
		p.fall = 0;
		// The particle moves for 20 updates unless a hit spends it sooner.
		p.range = 20;
		p.size = 0;
		
		return p;
	}	

	private void spawnParticles(int x, int y) {
		this.direction = this.source.direction;
		this.particles = new Record[10];
		// Without a skill image the effect is a burst of small red squares.
		if (kind == -1) {
			for (int i = 0; i < this.particles.length; i++) {
				this.particles[i] = new Record();
				// nextInt() % 5 gives offsets from -4 to 4; the dx and dy values span -1799 to
				// 1801, which update divides by 200 for x, giving -8 to 9 pixels per tick.
				this.particles[i].x = x + this.game.rng.nextInt() % 5;
				this.particles[i].y = y + this.game.rng.nextInt() % 5;
				this.particles[i].dx = ((this.game.rng.nextInt() % 10) * 200) + 1;
				this.particles[i].dy = ((this.game.rng.nextInt() % 10) * 200) + 1;
				this.particles[i].fall = 100;
				this.particles[i].range = 10;
				this.particles[i].size = 1 + (Math.abs(this.game.rng.nextInt()) % 2);
			}
		} else {
			switch (this.kind) {
				// Kinds 3 to 6 fire one or two particles in the unit's facing direction; the two
				// offsets of kinds 3 and 6 make the pair travel side by side.
				case 3 :
					this.particles = new Record[2];
					this.particles[0] = createParticle(this.direction, -5, 0);
					this.particles[1] = createParticle(this.direction, 2, 5);
					return;
				case 4 :
				case 5 :
					this.particles = new Record[1];
					this.particles[0] = createParticle(this.direction, -5, 0);
					return;
				case 6 :
					this.particles = new Record[2];
					this.particles[0] = createParticle(this.direction, -6, 0);
					this.particles[1] = createParticle(this.direction, 4, 10);
					return;
				case 7 :
					this.particles = new Record[8];
					for (int i2 = 0; i2 < this.spawnOrder.length; i2++) {
						this.particles[i2] = createParticle(this.spawnOrder[i2], 0, 0);
					}
					break;
			}
		}
	}

	public void update() {
		if (!this.finished) {
			this.age++;
			// Counts spent particles, those with range 0 or below; null slots are not counted.
			int particleCount = 0;
			if (this.particles != null && this.particles.length > 0) {
				for (int i = 0; i < this.particles.length; i++) {
					if (this.particles[i] != null) {
						if (this.particles[i].range > 0) {
							Record particle = this.particles[i];
							if (this.kind == -1) {
								particle.x += particle.dx / 200;
								// Vertical speed uses a divisor of 100 against 200 for
								// horizontal, and fall keeps adding to it, so squares fall
								// faster over time.
								particle.y += particle.dy / 100;
								// Keeps the divisor between 1 and 19 so fall / divisor never
								// divides by zero.
								int divisor = (Math.abs(this.game.rng.nextInt()) + 1) % 20;
								if (divisor == 0) {
									divisor = 1;
								}
								particle.dy += particle.fall / divisor;
								particle.range--;
							} else {
								particle.x += particle.dx;
								particle.y += particle.dy;
								particle.range--;
								if (this.source.team == 1) {
									// Starts at index 1, so units element 0 is never tested; the
									// hit point is the particle's centre, based on the first
									// frame's size.
									for (int b = 1; b < GameCanvas.units.size(); b++) {
										Unit target = (Unit) GameCanvas.units.elementAt(b);
										if (this.game.inView(target) && GameCanvas.sceneState == 11 && target.hitTest(particle.x + (this.frames[0].getWidth() / 2), particle.y + (this.frames[0].getHeight() / 2))) {
											// Damage lands only when a roll of 1 to 100 is
											// within the player's hitRate; the particle is
											// spent either way.
											if ((Math.abs(this.game.rng.nextInt() % 100) + 1) <= GameCanvas.player.hitRate) {
												// Damage is skillPower(kind) plus energy / 10: power
												// 12 with energy 45 removes 16 hit points.
												target.hp = (target.hp - this.game.skillPower(this.kind)) - (GameCanvas.player.energy / 10);
											}
											// Kind 4 loses 5 range per hit and keeps flying, so it
											// can strike more units; other kinds stop at their
											// first hit. The break limits each particle to one hit
											// per tick.
											if (this.kind != 4) {
												particle.range = 0;
											} else {
												particle.range -= 5;
											}
											if (target.attack > 0) {
												target.resetTimer();
											}
											if (target.hp <= 0) {
												this.game.killUnit(target, target.id);
											}
											break;
										}
									}
								}
							}
						} else {
							particleCount++;
						}
					}
				}
				// Set only when the spent count equals the array length; frames and particles are
				// released and a collection is requested.
				if (particleCount >= this.particles.length) {
					this.finished = true;
					this.frames = null;
					this.particles = null;
					System.gc();
				}
			}
		}
	}

	public void draw(Graphics g, int originX, int originY) {
		if (this.particles != null && !this.finished) {
			for (int i = 0; i < this.particles.length; i++) {
				if (this.particles[i] != null && this.particles[i].range > 0) {
					int frameIndex;
					if (this.kind == -1) {
						g.setColor(16711680);
						// Each square is 1 or 2 pixels wide, drawn at its position plus the
						// origin.
						g.fillRect(this.particles[i].x + originX, this.particles[i].y + originY, this.particles[i].size, this.particles[i].size);
					} else {
						// Straight directions use frame 0 and diagonals frame 1, clamped to the
						// last frame; rotation follows the direction saved at spawn, and a
						// single-frame strip is drawn unrotated.
						int manipulation = 0;
						if (this.direction > 4) {
							frameIndex = 1;
						} else {
							frameIndex = 0;
						}
						switch (this.direction) {
							case 1:
								manipulation = 0;
								break;
							case 2:
								manipulation = GameCanvas.rotate90;
								break;
							case 3:
								manipulation = GameCanvas.rotate180;
								break;
							case 4:
								manipulation = GameCanvas.rotate270;
								break;
							case 5:
								manipulation = GameCanvas.rotate90;
								break;
							case 6:
								manipulation = GameCanvas.rotate180;
								break;
							case 7:
								manipulation = 0;
								break;
							case 8:
								manipulation = GameCanvas.rotate270;
								break;
						}
						if (frameIndex >= this.frames.length) {
							frameIndex = this.frames.length - 1;
						}
						if (this.frames.length == 1) {
							manipulation = 0;
						}
						GameCanvas.drawImageAnchored(g, this.frames[frameIndex], this.particles[i].x + originX, this.particles[i].y + originY, manipulation);
					}
				}
			}
		}
	}
}
