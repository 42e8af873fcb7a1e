import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A short-lived projectile or spark effect owned by one unit; it finishes once every particle's
 * range reaches zero.
 */
public class ParticleEffect {
	public int age;
	public boolean finished;
	public Unit level;
	public byte slot;
	public Image[] frames;
	public Record[] particles;
	public byte[] spawnOrder;
	public int kind;
	public byte style;
	public GameCanvas game;

	/**
	 * Loads the skill's sprite strip only when the unit has a skill; kind -1 falls back to drawn
	 * squares.
	 */
	public ParticleEffect(byte slot, Unit source, GameCanvas game, int x, int y) {
		this.spawnOrder = new byte[]{
			(byte) 5, (byte) 3, (byte) 6, (byte) 4, (byte) 8, (byte) 1, (byte) 7, (byte) 2};
		this.slot = slot;
		this.level = source;
		this.game = game;
		this.finished = false;
		this.kind = this.level.skillId;
		if (this.kind >= 0 && this.frames == null) {
			Image image = GameCanvas.menuPak.getImage(new StringBuffer("/m").append(this.kind).append(".i").toString());
			// The strip is square frames laid side by side, so a 96x16 image gives 6 frames; a
			// strip narrower than tall still yields one frame.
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
		int yVelocity = 0;
		int xVelocity = 0;
		Record p = new Record();
		switch (direction) {
			case 1 :
				xVelocity = 0;
				yVelocity = this.level.moveStep * 2;
				// Vertical shots keep only the horizontal offset and horizontal shots only the
				// vertical one, so both shots of a pair sit side by side across the line of
				// flight.
				y = 0;
				break;
				
			case 2 :
				xVelocity = -this.level.moveStep * 2;
				yVelocity = 0;
				x = 0;
				break;
				
			case 3 :
				xVelocity = 0;
				yVelocity = -this.level.moveStep * 2;
				y = 0;
				break;
				
			case 4 :
				xVelocity = this.level.moveStep * 2;
				yVelocity = 0;
				x = 0;
				break;
			case 5 :
				xVelocity = -this.level.moveStep * 2+2;
				yVelocity = -this.level.moveStep * 2+2;
				// The x offset is mirrored for directions 5 and 8 so the pair stays on the same
				// side relative to the diagonal.
				x = -x;
				break;
				
			case 6 :
				xVelocity = this.level.moveStep * 2-2;
				yVelocity = -this.level.moveStep * 2+2;
				break;
				
			case 7 :
				xVelocity = -this.level.moveStep * 2+2;
				yVelocity = this.level.moveStep * 2-2;
				break;
				
			case 8 :
				xVelocity = this.level.moveStep * 2-2;
				yVelocity = this.level.moveStep * 2-2;
				x = -x;
				break;
		}

		p.amount = this.level.posX + x;
		p.bonus = this.level.posY + y;
		p.damage = xVelocity;
		p.cost = yVelocity;	
		p.tier = 0;
		// Twenty updates of travel before the particle expires.
		p.range = 20;
		p.weight = 0;
		
		return p;
	}	

	private void spawnParticles(int x, int y) {
		this.style = this.level.direction;
		this.particles = new Record[10];
		// Without a skill image the effect is a burst of small red squares.
		if (kind == -1) {
			for (int i = 0; i < this.particles.length; i++) {
				this.particles[i] = new Record();
				// nextInt() % 5 can be negative, so squares scatter from -4 to +4 around the
				// point.
				this.particles[i].amount = x + this.game.rng.nextInt() % 5;
				this.particles[i].bonus = y + this.game.rng.nextInt() % 5;
				// Adding 1 keeps each velocity nonzero even when the random remainder is 0.
				this.particles[i].damage = ((this.game.rng.nextInt() % 10) * 200) + 1;
				this.particles[i].cost = ((this.game.rng.nextInt() % 10) * 200) + 1;
				this.particles[i].tier = 100;
				this.particles[i].range = 10;
				this.particles[i].weight = 1 + (Math.abs(this.game.rng.nextInt()) % 2);
			}
		} else {
			// Only skills 3 to 7 spawn image particles; any other skill keeps ten empty slots,
			// which update never counts, so that effect never finishes.
			switch (this.kind) {
				case 3 :
					this.particles = new Record[2];
					this.particles[0] = createParticle(this.style, -5, 0);
					this.particles[1] = createParticle(this.style, 2, 5);
					return;
				case 4 :
				case 5 :
					this.particles = new Record[1];
					this.particles[0] = createParticle(this.style, -5, 0);
					return;
				case 6 :
					this.particles = new Record[2];
					this.particles[0] = createParticle(this.style, -6, 0);
					this.particles[1] = createParticle(this.style, 4, 10);
					return;
				case 7 :
					this.particles = new Record[8];
					// Skill 7 fires one particle in each of the eight directions.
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
			int particleCount = 0;
			if (this.particles != null && this.particles.length > 0) {
				for (int i = 0; i < this.particles.length; i++) {
					if (this.particles[i] != null) {
						int xx;
						if (this.particles[i].range > 0) {
							if (this.kind == -1) {
								if (!(this.particles[i] == null || this.particles[i].range <= 0)) {
									Record record = this.particles[i];
									record.amount += this.particles[i].damage / 200;
									record = this.particles[i];
									// Vertical speed uses a divisor of 100 against 200 for
									// horizontal, and tier keeps adding to it, so squares fall
									// faster over time.
									record.bonus += this.particles[i].cost / 100;
									// Keeps the divisor between 1 and 19 so tier / xx never
									// divides by zero.
									xx = (Math.abs(this.game.rng.nextInt()) + 1) % 20;
									if (xx == 0) {
										xx = 1;
									}
									record = this.particles[i];
									record.cost += this.particles[i].tier / xx;
									record = this.particles[i];
									record.range--;
								}
							} else {
								Record record = this.particles[i];
								record.amount += this.particles[i].damage;
								record = this.particles[i];
								record.bonus += this.particles[i].cost;
								record = this.particles[i];
								record.range--;
								// Only team 1 effects can hit; units are scanned from index 1, so
								// index 0 is never hit.
								if (this.level.team == 1) {
									int b = 1;
									while (true) {
										if (b >= GameCanvas.units.size()) {
											break;
										} else {
											Unit mu = (Unit) GameCanvas.units.elementAt(b);
											// Hit test uses the centre of the first frame, not the
											// particle's top-left corner.
											if (this.game.inView(mu) && GameCanvas.sceneState == 11 && mu.hitTest(this.particles[i].amount + (this.frames[0].getWidth() / 2), this.particles[i].bonus + (this.frames[0].getHeight() / 2))) {
												// Damage lands only when a roll of 1 to 100 is
												// within the player's hitRate; the particle is
												// spent either way.
												if ((Math.abs(this.game.rng.nextInt() % 100) + 1) <= GameCanvas.player.hitRate) {
													mu.hp = (mu.hp - this.game.skillPower(this.kind)) - (GameCanvas.player.energy / 10);
												}
												// Skill 4 pierces, losing 5 range per hit, while
												// every other skill stops at its first hit.
												if (this.kind != 4) {
													this.particles[i].range = 0;
												} else {
													this.particles[i].range -= 5;
												}
												if (mu.attack > 0) {
													mu.resetTimer();
												}
												if (mu.hp <= 0) {
													this.game.killUnit(mu, mu.id);
												}
												// A particle hits at most one unit per update.
												break;
											}
											b++;
										}
									}
								}
							}
						} else {
							particleCount++;
						}
					}
				}
				// Null slots are never counted, so an array with any null slot never finishes.
				if (particleCount >= this.particles.length) {
					this.finished = true;
					// Dropping the frames and particles frees their memory before the effect
					// object itself goes away.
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
						g.fillRect(this.particles[i].amount + originX, this.particles[i].bonus + originY, this.particles[i].weight, this.particles[i].weight);
					} else {
						int effectStyle = 0;
						// Directions above 4 are diagonals and use the second frame when the strip
						// has one.
						if (this.style > 4) {
							frameIndex = 1;
						} else {
							frameIndex = 0;
						}
						switch (this.style) {
							case 1:
								effectStyle = 0;
								break;
							case 2:
								effectStyle = GameCanvas.rotate90;
								break;
							case 3:
								effectStyle = GameCanvas.rotate180;
								break;
							case 4:
								effectStyle = GameCanvas.rotate270;
								break;
							case 5:
								effectStyle = GameCanvas.rotate90;
								break;
							case 6:
								effectStyle = GameCanvas.rotate180;
								break;
							case 7:
								effectStyle = 0;
								break;
							case 8:
								effectStyle = GameCanvas.rotate270;
								break;
						}
						if (frameIndex >= this.frames.length) {
							frameIndex = this.frames.length - 1;
						}
						// A single-frame strip is drawn untransformed whatever the direction.
						if (this.frames.length == 1) {
							effectStyle = 0;
						}
						GameCanvas.drawImageAnchored(g, this.frames[frameIndex], this.particles[i].amount + originX, this.particles[i].bonus + originY, effectStyle);
					}
				}
			}
		}
	}
}
