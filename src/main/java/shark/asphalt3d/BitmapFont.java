/*
 * Loads a packed bitmap font or sprite sheet from a byte array and draws its glyphs, nested frames
 * and text strings through MIDP Graphics. load parses little-endian sections into glyph sizes,
 * frame part metrics, palettes and packed pixel data. decodePixels expands one glyph into a shared
 * int buffer using the current palette, and cacheGlyphs can turn those pixels into Images ahead of
 * time. drawText and measureText walk a string, map each character to a part of frame 0 and
 * advance a pen. drawMultiline splits text on newlines and drives drawText line by line through
 * the static rangeStart and rangeEnd window, which it resets afterwards.
 */
package shark.asphalt3d;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
    /**
     * Shared by every font. decodePixels writes into it, so a result is valid only until the next
     * decode, and a glyph's width times height must fit in 4500 entries. Packed formats expand
     * whole bytes and may write a few entries past that product.
     */
    static int[] scratchPixels = new int[4500];
    /**
     * Two unsigned bytes per glyph, width then height, so the glyph count is half the length.
     */
    byte[] glyphSizes;
    /**
     * For each frame, the number of parts and the index of its first entry in glyphMetrics.
     */
    byte[] frameCounts;
    short[] frameStarts;
    byte[] frameRefs;
    /**
     * Four bytes per frame part: the low 8 bits of a glyph or nested frame index, a signed x
     * offset, a signed y offset, and attributes (flip bits 0-3, nested flag 0x10, high index bits
     * 6-7).
     */
    byte[] glyphMetrics;
    byte[] symbolCodes;
    short[] symbolIndices;
    byte[] animationData;
    int[][] glyphRemap;
    /**
     * When this is 0 or more, drawGlyph first looks glyph indices up in glyphRemap[remapIndex].
     * load resets it to -1, which turns the lookup off.
     */
    private int remapIndex;
    /**
     * Sixteen slots, of which load fills only the first paletteCount, each with colorCount ARGB
     * entries.
     */
    int[][] palettes;
    int paletteCount;
    private int currentPalette;
    /**
     * Set once any loaded palette entry has alpha below full; uncached drawing uses it.
     */
    boolean hasAlpha;
    short pixelFormat;
    byte[] pixelData;
    short[] pixelOffsets;
    Image[][] cachedImages;
    /**
     * Output of measureText, shared across all fonts, so read it straight after the call.
     */
    public static int textWidth;
    public static int textHeight;
    private int lineGap = 0;
    /**
     * Character window [rangeStart, rangeEnd) used by measureText and drawText, where -1 means the
     * start or end of the string. drawMultiline sets it for each line.
     */
    static int rangeStart = -1;
    static int rangeEnd = -1;
    /**
     * Maps a character code to a part index of frame 0, so it must be set and long enough for
     * every printable code drawn.
     */
    static byte[] charMap;

    final void load(byte[] data, int offset) {
        short glyphCount;
        try {
            System.gc();
			// Skips six header bytes that this loader does not read.
			++offset;
			++offset;
			++offset;
			++offset;
			++offset;
			++offset;
			// Every count is a 16-bit little-endian value, low byte first, and a zero count leaves
			// the matching array null. Example: bytes 0x2C 0x01 give 300 glyphs, so 600 size bytes
			// follow.
			if ((glyphCount = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8))) > 0) {
				this.glyphSizes = new byte[glyphCount << 1];
				System.arraycopy(data, offset, this.glyphSizes, 0, this.glyphSizes.length);
				offset += this.glyphSizes.length;
			}
			short metricCount;
			if ((metricCount = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8))) > 0) {
				this.glyphMetrics = new byte[metricCount << 2];
                System.arraycopy(data, offset, this.glyphMetrics, 0, this.glyphMetrics.length);
				offset += this.glyphMetrics.length;
			}
			short frameTotal;
			if ((frameTotal = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8))) > 0) {
				this.frameCounts = new byte[frameTotal];
				this.frameStarts = new short[frameTotal];

				// Each frame record is four bytes: the part count, a skipped byte, then the 16-bit
				// index of the first metric.
				for (int frame = 0; frame < frameTotal; ++frame) {
					this.frameCounts[frame] = (byte) (data[offset++] & 255);
					++offset;
					this.frameStarts[frame] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
				}

				// After the frame records come four more bytes per frame, kept raw in frameRefs.
				int refCount = frameTotal << 2;
				this.frameRefs = new byte[refCount];

				for (int ref = 0; ref < refCount; ++ref) {
					this.frameRefs[ref] = data[offset++];
				}
			}

            short animationCount;
			if ((animationCount = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8))) > 0) {
				// Five bytes per animation entry, kept raw.
				this.animationData = new byte[animationCount * 5];
                System.arraycopy(data, offset, this.animationData, 0, this.animationData.length);
				offset += this.animationData.length;
			}

            short symbolCount;
			if ((symbolCount = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8))) > 0) {
				this.symbolCodes = new byte[symbolCount];
				this.symbolIndices = new short[symbolCount];

				// Each symbol record is a code byte, a skipped byte and a 16-bit index.
				for (int symbol = 0; symbol < symbolCount; ++symbol) {
					this.symbolCodes[symbol] = data[offset++];
					++offset;
					this.symbolIndices[symbol] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
				}
			}

			// With no glyphs there are no palettes or pixels to read, so loading stops here.
			if (glyphCount <= 0) {
                System.gc();
                return;
            }
		} catch (Exception ex) {
            System.out.println("!!!exception!!! g01");
            return;
		}

		// The color format, palette count and colors per palette come before the palette entries.
		short colorFormat = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
		this.paletteCount = data[offset++] & 255;
		int colorCount = data[offset++] & 255;
		this.palettes = new int[16][];

		for (int palette = 0; palette < this.paletteCount; ++palette) {
			this.palettes[palette] = new int[colorCount];
			switch (colorFormat) {
				// 32-bit ARGB entries
				case -30584:
					for (int color = 0; color < colorCount; ++color) {
                        int argb = data[offset++] & 255;
                        argb += (data[offset++] & 255) << 8;
                        argb += (data[offset++] & 255) << 16;
                        argb += (data[offset++] & 255) << 24;
                        // Any entry whose top byte is not 0xFF marks the whole font as having
                        // alpha.
                        if ((argb & -16777216) != -16777216) {
                            this.hasAlpha = true;
                        }

                        this.palettes[palette][color] = argb;
					}
					break;
				// 16-bit ARGB4444 entries, expanded to 32 bits
				case 0x4444:
					for (int color = 0; color < colorCount; ++color) {
                        int argb = data[offset++] & 255;
                        argb += (data[offset++] & 255) << 8;
                        if ((argb & 0xF000) != 0xF000) {
                            this.hasAlpha = true;
                        }

                        // Each 4-bit channel is repeated to fill 8 bits, so 0xF80C becomes
                        // 0xFF8800CC.
                        this.palettes[palette][color] = (argb & 0xF000) << 16 | (argb & 0xF000) << 12 | (argb & 3840) << 12 | (argb & 3840) << 8 | (argb & 240) << 8 | (argb & 240) << 4 | (argb & 15) << 4 | argb & 15;
					}
					break;
				default:
					break;
			}
		}

		// Selects the decoder that decodePixels uses.
		this.pixelFormat = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
        if (glyphCount > 0) {
			this.pixelOffsets = new short[glyphCount];
			int totalSize = 0;

			// The first pass only scans the size prefixes to find where each glyph starts in one
			// packed buffer, so the buffer can be allocated once at its exact total. Example:
			// sizes 10 and 6 give offsets 0 and 10 and a 16-byte buffer.
			int scan = offset;

			for (int glyph = 0; glyph < glyphCount; ++glyph) {
				short size = (short) ((data[scan++] & 255) + ((data[scan++] & 255) << 8));
				this.pixelOffsets[glyph] = (short) totalSize;
				scan += size;
				totalSize += size;
			}

			this.pixelData = new byte[totalSize];

			// The second pass copies each glyph's bytes without its two-byte size prefix. Offsets
			// are read unsigned, so the buffer can reach 65535 bytes.
			for (int glyph = 0; glyph < glyphCount; ++glyph) {
				short size = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
				System.arraycopy(data, offset, this.pixelData, this.pixelOffsets[glyph] & 0xFFFF, size);
				offset += size;
			}
		}

		// Sixteen empty remap slots, with remapIndex -1 meaning no remap.
		this.glyphRemap = new int[16][];
		this.remapIndex = -1;
		System.gc();
	}

	/**
	 * Creates an Image in palette slot palette for each glyph from first to last, where last -1
	 * means the final glyph. When sourcePalette is 0 or more, it copies the Image references from
	 * that slot instead, which must already be cached. drawGlyph then uses these Images rather
	 * than decoding.
	 */
	final void cacheGlyphs(int palette, int first, int last, int sourcePalette) {
		if (this.glyphSizes == null) {
            return;
        }
		if (last == -1) {
			last = (this.glyphSizes.length >> 1) - 1;
		}

		if (this.cachedImages == null) {
			// One slot per loaded palette, so palette must be below paletteCount.
			this.cachedImages = new Image[this.paletteCount][];
		}

		if (this.cachedImages[palette] == null) {
			this.cachedImages[palette] = new Image[this.glyphSizes.length >> 1];
		}

		if (sourcePalette >= 0) {
			for (int glyph = first; glyph <= last; ++glyph) {
				this.cachedImages[palette][glyph] = this.cachedImages[sourcePalette][glyph];
			}
		} else {
			// decodePixels reads currentPalette, so it is switched to the target here and restored
			// afterwards.
			int savedPalette = this.currentPalette;
			this.currentPalette = palette;
			System.gc();

			for (int glyph = first; glyph <= last; ++glyph) {
				int sizeIndex = glyph << 1;
				int width = this.glyphSizes[sizeIndex] & 255;
				int height = this.glyphSizes[sizeIndex + 1] & 255;
				boolean alpha = false;
				// Zero-sized glyphs get no Image and stay null.
				if (width > 0 && height > 0) {
					int[] pixels;
					if ((pixels = this.decodePixels(glyph, 0)) != null) {
						// Each glyph gets its own alpha flag, so fully opaque glyphs make opaque
						// Images even when hasAlpha is set.
						for (int pixel = width * height - 1; pixel >= 0; --pixel) {
							if ((pixels[pixel] & -16777216) != -16777216) {
								alpha = true;
								break;
							}
						}

						this.cachedImages[palette][glyph] = Image.createRGBImage(pixels, width, height, alpha);
					}
				}
			}

			System.gc();
			this.currentPalette = savedPalette;
		}

		System.gc();
	}

	/**
	 * Draws every part of a frame at one position. Parts may themselves be frames, so this method
	 * and drawFrame recurse.
	 */
	final void drawAllFrames(Graphics g, int frame, int x, int y, int flags, int tag, int tagData) {
		int count = this.frameCounts[frame];

		for (int part = 0; part < count; ++part) {
			this.drawFrame(g, frame, part, x, y, flags, tag, tagData);
		}

	}

	final void drawFrame(Graphics g, int frame, int part, int x, int y, int flags, int tag, int tagData) {
		// Addition binds before the shift, so this is (first + part) * 4. Example: first 10 and
		// part 2 give metric bytes 48 to 51.
		int metricIndex = this.frameStarts[frame] + part << 2;
		int attributes = this.glyphMetrics[metricIndex + 3] & 255;
		// Attribute bits 6 and 7 become bits 8 and 9 of the index, allowing up to 1024 glyphs or
		// frames.
		int module = (this.glyphMetrics[metricIndex] & 255) | (attributes & 192) << 2;
		// Flag 1 (horizontal flip) mirrors the part's x offset, and flag 2 does the same for y.
		if ((flags & 1) != 0) {
			x -= this.glyphMetrics[metricIndex + 1];
		} else {
            x += this.glyphMetrics[metricIndex + 1];
		}

		if ((flags & 2) != 0) {
			y -= this.glyphMetrics[metricIndex + 2];
		} else {
            y += this.glyphMetrics[metricIndex + 2];
		}

		// bit 0x10 marks a nested frame instead of a single glyph
		if ((attributes & 16) != 0) {
			// ^ binds looser than &, so the part's own flip bits toggle the inherited ones, and
			// flipping a flipped part restores it.
			this.drawAllFrames(g, module, x, y, flags ^ attributes & 15, tag, tagData);
		} else {

			// Under a flip the glyph must end at the mirrored offset rather than start there, so
			// its size is subtracted.
			if ((flags & 1) != 0) {
				x -= this.glyphSizes[module << 1] & 255;
			}

			if ((flags & 2) != 0) {
				y -= this.glyphSizes[(module << 1) + 1] & 255;
			}

			this.drawGlyph(g, module, x, y, flags ^ attributes & 15);
		}

	}

	/**
	 * Draws one glyph with flip flags, using the current palette's cached Image when there is one
	 * and decoding it otherwise.
	 */
	final void drawGlyph(Graphics g, int glyph, int x, int y, int flags) {
		if (this.remapIndex >= 0) {
			glyph = this.glyphRemap[this.remapIndex][glyph];
		}

		int sizeIndex = glyph << 1;
		int width = this.glyphSizes[sizeIndex] & 255;
		int height = this.glyphSizes[sizeIndex + 1] & 255;
		if (width > 0 && height > 0) {
			Image image = null;
			if (this.cachedImages != null && this.currentPalette < this.cachedImages.length && this.cachedImages[this.currentPalette] != null) {
				image = this.cachedImages[this.currentPalette][sizeIndex >> 1];
			}

			if (image == null) {
				int[] pixels;
				if ((pixels = this.decodePixels(sizeIndex >> 1, flags)) == null) {
					return;
				}

				// Without flips the decoded buffer is drawn directly, skipping Image creation.
				if ((flags & 3) == 0) {
                    g.drawRGB(pixels, 0, width, x, y, width, height, this.hasAlpha);
					return;
				}

				image = Image.createRGBImage(pixels, width, height, this.hasAlpha);
			}

			// drawRegion transforms: 0 is none, 2 mirrors horizontally (flag 1), 1 mirrors
			// vertically (flag 2), and 3 rotates by 180, which equals both flips.
			if ((flags & 1) == 0) {
				if ((flags & 2) == 0) {
					g.drawRegion(image, 0, 0, width, height, 0, x, y, 0);
					return;
				}

				g.drawRegion(image, 0, 0, width, height, 1, x, y, 0);
				return;
			}

			if ((flags & 2) == 0) {
				g.drawRegion(image, 0, 0, width, height, 2, x, y, 0);
				return;
			}

			g.drawRegion(image, 0, 0, width, height, 3, x, y, 0);
		}

	}

	/**
	 * Expands a glyph into scratchPixels as ARGB using palettes[currentPalette], row after row
	 * with no row padding. Returns null when pixel data or the palette is missing.
	 */
	private int[] decodePixels(int glyph, int flags) {
		if (this.pixelData != null && this.pixelOffsets != null) {
			int pos = glyph << 1;
			int width = this.glyphSizes[pos] & 255;
			int height = this.glyphSizes[pos + 1] & 255;
			int[] out = scratchPixels;
			int[] colors;
			if ((colors = this.palettes[this.currentPalette]) == null) {
				return null;
			} else {
				int outIndex;
                byte[] src;
                // 1 bit per pixel
                if (this.pixelFormat == 512) {
					src = this.pixelData;
					pos = this.pixelOffsets[glyph] & 0xFFFF;
					outIndex = 0;

					// Packed formats expand whole bytes, so the last byte can fill up to seven
					// entries past width times height, which callers never read.
					for (int total = width * height; outIndex < total; ++pos) {
                        out[outIndex++] = colors[src[pos] >> 7 & 1];
                        out[outIndex++] = colors[src[pos] >> 6 & 1];
                        out[outIndex++] = colors[src[pos] >> 5 & 1];
                        out[outIndex++] = colors[src[pos] >> 4 & 1];
                        out[outIndex++] = colors[src[pos] >> 3 & 1];
                        out[outIndex++] = colors[src[pos] >> 2 & 1];
                        out[outIndex++] = colors[src[pos] >> 1 & 1];
                        out[outIndex++] = colors[src[pos] & 1];
                    }
				// 2 bits per pixel
				} else if (this.pixelFormat == 1024) {

					for (src = this.pixelData, pos = this.pixelOffsets[glyph] & 0xFFFF, outIndex = 0; outIndex < width * height; ++pos) {
						out[outIndex++] = colors[src[pos] >> 6 & 3];
                        out[outIndex++] = colors[src[pos] >> 4 & 3];
                        out[outIndex++] = colors[src[pos] >> 2 & 3];
                        out[outIndex++] = colors[src[pos] & 3];
					}
				// 4 bits per pixel
				} else if (this.pixelFormat == 5632) {

					for (src = this.pixelData, pos = this.pixelOffsets[glyph] & 0xFFFF, outIndex = 0; outIndex < width * height; ++pos) {
						out[outIndex++] = colors[src[pos] >> 4 & 15];
						out[outIndex++] = colors[src[pos] & 15];
					}
				// 8 bits per pixel
				} else if (this.pixelFormat == 22018) {
                    for (src = this.pixelData, pos = this.pixelOffsets[glyph] & 0xFFFF, outIndex = 0; outIndex < width * height; ) {
						out[outIndex++] = colors[src[pos++] & 255];
					}
				// run-length encoded: values above 127 give a run length followed by a color index
				} else if (this.pixelFormat == 10225) {

					// Example: bytes 0x83 0x05 write three pixels of color 5, while a lone 0x05
					// writes one, so literal indices are limited to 0..127.
					for (src = this.pixelData, pos = this.pixelOffsets[glyph] & 0xFFFF, outIndex = 0; outIndex < width * height; ++pos) {
                        int value;
                        if ((value = src[pos] & 255) > 127) {
                            value -= 128;
                            int color = colors[src[++pos] & 255];

                            while (value-- > 0) {
                                out[outIndex++] = color;
                            }
                        } else {
                            out[outIndex++] = colors[value];
                        }
                    }
                }

                // The returned array is the shared buffer, not a copy.
                return out;
			}
		} else {
			return null;
		}
	}

	/**
	 * Sets the palette for later drawGlyph and decodePixels calls. drawText may switch it within a
	 * string and restores it afterwards.
	 */
	final void setPalette(int palette) {
		this.currentPalette = palette;
	}

	final void setLineGap(int gap) {
		this.lineGap = gap;
	}

	/**
	 * Default gap between lines is half the height of glyph 0.
	 */
	final void initLineGap() {
		this.lineGap = (this.glyphSizes[1] & 255) >> 1;
	}

	/**
	 * Sets textWidth and textHeight for the text, or for the current range window, using the same
	 * advance rules as drawText. Leaves them unchanged when text, glyphMetrics or glyphSizes is
	 * null.
	 */
	final void measureText(String text) {
		if (text != null) {
			if (this.glyphMetrics != null) {
				if (this.glyphSizes != null) {
					textWidth = 0;
					textHeight = this.glyphSizes[1] & 255;
					int lineWidth = 0;
					int start = rangeStart < 0 ? 0 : rangeStart;
					int end = rangeEnd < 0 ? text.length() : rangeEnd;

					for (int index = start; index < end; ++index) {
						int ch = text.charAt(index);
						if (ch == 32) {
							// A space advances by the width of glyph 0 plus the spacing held in
							// byte 1 of the first metric.
							lineWidth += (this.glyphSizes[0] & 255) + this.glyphMetrics[1];
						} else if (ch == 10) {
							if (lineWidth > textWidth) {
								textWidth = lineWidth;
							}

							lineWidth = 0;
							// Height starts at one line and grows by the line height plus lineGap
							// per newline, while the width is that of the widest line.
							textHeight += this.lineGap + (this.glyphSizes[1] & 255);
						} else {
							// control code 1 switches palette, 2 gives a raw glyph index
							if (ch < 32) {
								if (ch == 1) {
									// Code 1 takes one argument character, which is skipped here
									// because measuring ignores palettes.
									++index;
									continue;
								}

                                // Any other code below 32 takes no width.
                                if (ch != 2) {
									continue;
								}

                                ch = text.charAt(++index);
							} else {
								ch = mapChar(ch);
							}

							// An index past frame 0's part count falls back to part 0, as does a
							// part whose glyph index lies outside glyphSizes.
							if (ch >= this.frameCounts[0]) {
								ch = 0;
							}

							int sizeIndex;
							if ((sizeIndex = (this.glyphMetrics[ch << 2] & 255) << 1) >= this.glyphSizes.length) {
								ch = sizeIndex = 0;
							}

							// Each glyph advances by its width, minus its part's x offset, plus
							// the spacing.
							lineWidth += (this.glyphSizes[sizeIndex] & 255) - this.glyphMetrics[(ch << 2) + 1] + this.glyphMetrics[1];
						}
					}

					if (lineWidth > textWidth) {
						textWidth = lineWidth;
					}

					// Drops the spacing after the last glyph. Example: two glyphs 6 wide with x
					// offset 0 and spacing 1 give 7 + 7 - 1 = 13.
					if (textWidth > 0) {
						textWidth -= this.glyphMetrics[1];
					}

				}
			}
		}
	}

	/**
	 * Fetches string id from table 0 of StringTable and draws it with drawText.
	 */
	final void drawStringById(Graphics g, int id, int x, int y, int anchor) {
		this.drawText(g, StringTable.getString(0, id), x, y, anchor);
	}

	/**
	 * Draws a single-line or multi-line string at x, y with a Graphics anchor, handling the same
	 * control codes as measureText.
	 */
	final void drawText(Graphics g, String text, int x, int y, int anchor) {
		if (text != null) {
			if (this.glyphMetrics == null) {
				System.out.println("fmodules is null");
			}

			if (this.glyphSizes == null) {
				System.out.println("_modules is null");
			}

			// Cancels the y offset of frame 0's first part, so a part with that same offset starts
			// at y.
			y -= this.glyphMetrics[2];
			// 43 covers RIGHT, HCENTER, BOTTOM and VCENTER, so TOP|LEFT text needs no measuring.
			if ((anchor & 43) != 0) {
				this.measureText(text);
				if ((anchor & 8) != 0) {
					x -= textWidth;
				} else if ((anchor & 1) != 0) {
					x -= textWidth >> 1;
				}

				if ((anchor & 32) != 0) {
					y -= textHeight;
				} else if ((anchor & 2) != 0) {
					y -= textHeight >> 1;
				}
			}

			int penX = x;
			int penY = y;
			int savedPalette = this.currentPalette;
			int start = rangeStart < 0 ? 0 : rangeStart;
			int end = rangeEnd < 0 ? text.length() : rangeEnd;

			for (int index = start; index < end; ++index) {
				int ch = text.charAt(index);
				if (ch == 32) {
					penX += (this.glyphSizes[0] & 255) + this.glyphMetrics[1];
				} else if (ch == 10) {
					penX = x;
					penY += this.lineGap + (this.glyphSizes[1] & 255);
				} else {
					if (ch < 32) {
						if (ch == 1) {
							++index;
							// The character after code 1 is taken as the palette slot number for
							// the rest of the string.
							this.currentPalette = text.charAt(index);
							continue;
						}

                        if (ch != 2) {
							continue;
						}

                        ch = text.charAt(++index);
					} else {
						ch = mapChar(ch);
					}

					if (ch >= this.frameCounts[0]) {
						ch = 0;
					}

					int sizeIndex;
					if ((sizeIndex = (this.glyphMetrics[ch << 2] & 255) << 1) >= this.glyphSizes.length) {
						ch = sizeIndex = 0;
					}

					// Draws part ch of frame 0 with no flips.
					this.drawFrame(g, 0, ch, penX, penY, 0, 0, 0);
					penX += (this.glyphSizes[sizeIndex] & 255) - this.glyphMetrics[(ch << 2) + 1] + this.glyphMetrics[1];
				}
			}

			// Restores the palette so that color codes do not carry over into later draws.
			this.currentPalette = savedPalette;
		}
	}

	private static int mapChar(int ch) {
		return charMap[ch];
	}

	/**
	 * Fetches the same table entry as drawStringById, but draws it with drawMultiline.
	 */
	final void drawMultilineById(Graphics g, int id, int x, int y, int anchor) {
		this.drawMultiline(g, StringTable.getString(0, id), x, y, anchor);
	}

	/**
	 * Draws each line separately, so the horizontal anchor applies to each line on its own while
	 * the vertical anchor applies to the block as a whole.
	 */
	final void drawMultiline(Graphics g, String text, int x, int y, int anchor) {
		if (text != null) {
			int lineCount = 0;
			int length = text.length();
			// Holds at most 100 line ends, so the text may contain at most 99 newlines.
			int[] lineEnds = new int[100];

			for (int index = 0; index < length; ++index) {
				if (text.charAt(index) == '\n') {
					lineEnds[lineCount++] = index;
				}
			}

			lineEnds[lineCount++] = length;
			// length now holds the line step, which is the line height plus lineGap.
			length = this.lineGap + (this.glyphSizes[1] & 255);
			// Shifts the block up by all lines but one, because drawText then anchors each line by
			// itself. Example: 3 lines with a step of 12 and BOTTOM move y up 24, so the last line
			// ends at the original y.
			if ((anchor & 32) != 0) {
				y -= length * (lineCount - 1);
			} else if ((anchor & 2) != 0) {
				y -= length * (lineCount - 1) >> 1;
			}

			for (int line = 0; line < lineCount; ++line) {
				// Each line's window starts just past the previous newline and ends before the
				// next one, so no newline is ever drawn.
				rangeStart = line <= 0 ? 0 : lineEnds[line - 1] + 1;
				rangeEnd = lineEnds[line];
				this.drawText(g, text, x, y + line * length, anchor);
			}

			// Resets the window so that later drawText and measureText calls cover whole strings.
			rangeStart = -1;
			rangeEnd = -1;
		}

	}

}
