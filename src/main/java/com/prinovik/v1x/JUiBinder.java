/*
 * Binds per-item appearance onto Android views: packed margins and paddings, state backgrounds
 * with click, long-click and focus wiring, text styling, and images loaded through Glide. Each
 * bind method keeps a ten-slot int array in the view's tag and skips work when the new packed
 * value matches the cached one, so rebinding a recycled view only touches what changed; a tag of
 * any other type would fail the cast in check_cache. Packed ints carry four byte-sized dp values,
 * highest byte first, each converted with ui.px. bind_image sizes the view from its type, then
 * calls bind_style, then shows a bundled resource or starts a Glide load, and when the needed
 * width is not yet known it polls through a Handler and rebinds.
 */
package com.prinovik.v1x;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

@SuppressWarnings({"InfiniteLoopStatement", "ConstantConditions", "StatementWithEmptyBody"})
public class JUiBinder {

	// Used for dp-to-px conversion and config, and also passed as the context to Glide and
	// ContextCompat and checked with isDestroyed before a load.
	final JUi ui;

	public final static int LOGO_W_H_DP = 46;
	final int ICO_PADD;
	final int ICO_NP_W_H;
	final int LOGO_W_H;
	public final static int ICO_PADD_DP = 10;
	final int _2DP;

	public JUiBinder(JUi ui) {
		this.ui = ui;
		LOGO_W_H = ui.px(LOGO_W_H_DP);
		ICO_PADD = ui.px(ICO_PADD_DP);
		// The inner icon box is the logo box less its padding on both sides: at a density of 1
		// that is 46 - 2 * 10 = 26 px, matching the icon area inside a type 1 image.
		ICO_NP_W_H = LOGO_W_H - ICO_PADD * 2;
		_2DP = ui.px(2);
	}

	// Slot 0 holds the margin, 1 the padding, 2 to 4 are compared by bind_style, 5 holds text
	// flags, 6 to 8 the image type, width and height, and 9 is compared with ui.orientation; -1
	// means nothing bound yet.
	private int[] check_cache(View f_v) {
		int[] data = (int[]) f_v.getTag();
		if (data == null) {
			data = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
			f_v.setTag(data);
		}
		return data;
	}

	// The highest byte goes to the first side argument, so 0x04080408 gives 4, 8, 4, 8 dp; each
	// side is limited to 0 to 255 dp. Returns n so the caller can cache it in one step.
	private int _bind_margin_packed(View v, final int n) {
		int p24 = (n >> 24) & 0xFF;
		int p16 = (n >> 16) & 0xFF;
		int p8 = (n >> 8) & 0xFF;
		int p0 = (n) & 0xFF;
		ui.set_margin(v, ui.px(p24), ui.px(p16), ui.px(p8), ui.px(p0));
		return n;
	}

	// A negative n selects the default; since the top byte carries the sign, a packed value whose
	// first side is 128 dp or more also falls back to the default.
	public void bind_margin(View v, final int n, final int default_n) {
		final int[] cache = check_cache(v);
		int packed = default_n;
		if (n >= 0) {
			packed = n;
		}
		if (cache[0] != packed) {
			cache[0] = _bind_margin_packed(v, packed);
		}
	}

	private int _bind_padding_packed(View v, final int n) {
		int p24 = (n >> 24) & 0xFF;
		int p16 = (n >> 16) & 0xFF;
		int p8 = (n >> 8) & 0xFF;
		int p0 = (n) & 0xFF;
		v.setPadding(ui.px(p24), ui.px(p16), ui.px(p8), ui.px(p0));
		return n;
	}

	// Same packing and caching as bind_margin, but in slot 1 and applied as padding.
	public void bind_padding(View v, final int n, final int default_n) {
		final int[] cache = check_cache(v);
		int packed = default_n;
		if (n >= 0) {
			packed = n;
		}
		if (cache[1] != packed) {
			cache[1] = _bind_padding_packed(v, packed);
		}
	}

	// Colors are arrays indexed by theme_mode; a null fill gives color 0, which is fully
	// transparent. The stroke is only drawn for a positive border size, and per-corner radii take
	// priority over the single radius.
	private GradientDrawable _make_drawable(final JUiConfig.StyleValue sv_desired, final float[] radius_arr, final float radius) {
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(sv_desired.fill_color == null ? 0 : sv_desired.fill_color[ui.config.theme_mode]);
		int border_color = 0;
		if (sv_desired.border_color != null) {
			border_color = sv_desired.border_color[ui.config.theme_mode];
		}
		if (sv_desired.border_size > 0) {
			gd.setStroke(sv_desired.border_size, border_color);
		}
		if (radius_arr != null) {
			gd.setCornerRadii(radius_arr);
		} else {
			gd.setCornerRadius(radius);
		}
		return gd;
	}

	private GradientDrawable make_silent_focus_gd() {
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.TRANSPARENT);
		gd.setCornerRadius(ui.config.radius_dp);
		gd.setStroke(ui.px(2), Color.parseColor("#207f7f7f"));
		return gd;
	}

	// Backing color shown behind the placeholder while an image loads, only for views without
	// events.
	private int loading_background = Color.parseColor("#1A95A5A6");
	// Created with no Looper argument, so it posts to the thread that constructed this binder;
	// used to retry image sizing.
	private Handler handler = new Handler();


	// n picks a style from config.s_style and nn packs four corner radii; n <= 0 or nn < 0 selects
	// the matching default. When the values equal the cached ones nothing is rebuilt.
	public void bind_style(final View v, final int n, final int default_n, final int nn, final int default_nn, final int event_flags, final JUiViewHolder _vh) {
		final int[] cache = check_cache(v);
		int n_ = n;
		int nn_ = nn;
		if (n_ <= 0 && nn_ < 0) {
			if (cache[2] == default_n && cache[3] == default_nn && cache[4] == event_flags) {
				return;
			}
			n_ = default_n;
			nn_ = default_nn;
		} else {
			if (cache[2] == n_ && cache[3] == nn_ && cache[4] == event_flags) {
				return;
			}
			if (n_ <= 0) {
				n_ = default_n;
			}
			if (nn_ < 0) {
				nn_ = default_nn;
			}
			cache[3] = nn_;
		}
		cache[2] = n_;
//__________________radius
		final float[] radius_arr;
		final float radius;
		// Bytes map to the GradientDrawable corner order top-left, top-right, bottom-right,
		// bottom-left. For example 0x0C0C0000 rounds only the top corners by 12 dp and needs the
		// array, while 0x08080808 uses the single 8 dp radius.
		int p24 = (nn_ >> 24) & 0xFF;
		int p16 = (nn_ >> 16) & 0xFF;
		int p8 = (nn_ >> 8) & 0xFF;
		int p0 = (nn_) & 0xFF;
		p24 = ui.px(p24);
		p16 = ui.px(p16);
		p8 = ui.px(p8);
		p0 = ui.px(p0);

		if (p24 != p16 || p16 != p8 || p8 != p0) {
			radius_arr = new float[]{p24, p24, p16, p16, p8, p8, p0, p0};
			radius = 0;
		} else {
			radius_arr = null;
			radius = p24;
		}

		// With no style or no event flags the view gets no background and no interaction, and is
		// hidden from accessibility.
		final JUiConfig.Style s = ui.config.s_style[n_];
		if (s == null || event_flags <= 0) {
			v.setBackground(null);
			v.setOnClickListener(null);
			v.setOnLongClickListener(null);
			v.setOnFocusChangeListener(null);
			v.setClickable(false);
			v.setLongClickable(false);
			v.setFocusable(false);
			if (Build.VERSION.SDK_INT >= 16) {
				v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			}
			return;
		}
		// A StateListDrawable shows the first entry whose states match, so the order of addState
		// calls sets priority: disabled, then selected, then pressed, then focused. No entry is
		// added for the plain state, so nothing is drawn when none of these states holds.
		final StateListDrawable sld = new StateListDrawable();
		// event flags: 1 = click, 0x10 = long click, 4 = has disabled state
		final boolean action_click = (event_flags & 1) != 0;
		final boolean action_long_click = (event_flags & 0x10) != 0;
		final boolean action_disable = (event_flags & 4) != 0;
		if (action_disable && s.normal != null) {
			sld.addState(new int[]{-android.R.attr.state_enabled}, _make_drawable(s.normal, radius_arr, radius));
		}

		if (s.select != null) {
			sld.addState(new int[]{android.R.attr.state_selected}, _make_drawable(s.select, radius_arr, radius));
		}

		// Without click or long-click the disabled and selected backgrounds remain, but all
		// listeners, focus and accessibility are removed.
		if (!action_click && !action_long_click) {
			v.setOnClickListener(null);
			v.setOnLongClickListener(null);
			v.setOnFocusChangeListener(null);
			v.setClickable(false);
			v.setLongClickable(false);
			v.setFocusable(false);
			if (Build.VERSION.SDK_INT >= 16) {
				v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			}

		} else {
			if (s.press != null) {
				sld.addState(new int[]{android.R.attr.state_pressed}, _make_drawable(s.press, radius_arr, radius));
			}
			//Focus________________________________
			if (_vh != null) {
				if (_vh.ll_root == v) {
					if (s.focus != null) {
						sld.addState(new int[]{android.R.attr.state_focused}, _make_drawable(s.focus, radius_arr, radius));
					}
					v.setOnFocusChangeListener(_vh);
					v.setFocusable(true);
					if (Build.VERSION.SDK_INT >= 16) {
						v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
					}
				} else if (!_vh.ll_root.isFocusable()) {
					if (s.focus != null) {
						sld.addState(new int[]{android.R.attr.state_focused}, _make_drawable(s.focus, radius_arr, radius));
					}
					v.setOnFocusChangeListener(null);
					v.setFocusable(true);
					if (Build.VERSION.SDK_INT >= 16) {
						v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
					}

				} else {
					v.setOnFocusChangeListener(null);
					v.setFocusable(false);
					if (Build.VERSION.SDK_INT >= 16) {
						v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
					}
				}
			} else {
				v.setOnFocusChangeListener(null);
				v.setFocusable(false);
				if (Build.VERSION.SDK_INT >= 16) {
					v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
				}
			}
			//End Focus________________________________

			if (action_click) {
				// The holder receives clicks, and on the root it also receives key events, so
				// keyboard or remote presses reach the same handler.
				v.setOnClickListener(_vh);
				v.setClickable(action_click);
				if (_vh != null && _vh.ll_root == v) {
					_vh.ll_root.setOnKeyListener(_vh);
				}
			} else {
				v.setOnClickListener(null);
				v.setClickable(action_click);
				if (_vh != null && _vh.ll_root == v) {
					_vh.ll_root.setOnKeyListener(null);
				}
			}

			if (action_long_click) {
				v.setOnLongClickListener(_vh);
				v.setLongClickable(action_long_click);
			} else {
				v.setOnLongClickListener(null);
				v.setLongClickable(action_long_click);
			}
		}

		// setBackground exists only from API 16, so older versions use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < 16) {
			v.setBackgroundDrawable(sld);
		} else {
			v.setBackground(sld);
		}
	}

	// Flags in n: 1 left, 2 right, 4 no gravity, otherwise centered; 8 monospace; 0x10 not bold;
	// 0x20 italic; 0x40 the second color; 0x80 HTML. For example 0x31 gives left-aligned, italic,
	// normal weight. Styling is redone only when the flags change, while the text is set on every
	// call.
	public void bind_text(final TextView tv, final String s, final int nn, final int default_nn) {
		final int[] cache = check_cache(tv);
		int n;
		if (nn < 0) {
			n = default_nn;
		} else {
			n = nn;
		}
		int old_n = cache[5];
		if (old_n != n) {
			// Only on the first bind of this view are the 2 dp padding, margin and configured font
			// size applied.
			if (old_n == -1) {
//default
				tv.setPadding(_2DP, _2DP, _2DP, _2DP);
				ui.set_margin(tv, _2DP, _2DP, _2DP, _2DP);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(ui.config.font_size));
			}

//______________________________________________
			if ((n & 1) != 0) {
				tv.setGravity(Gravity.LEFT);
			} else if ((n & 2) != 0) {
				tv.setGravity(Gravity.RIGHT);
			} else if ((n & 4) != 0) {
				tv.setGravity(Gravity.NO_GRAVITY);
			} else {
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
			}
//__________________Color
			if ((n & 0x40) != 0) {
				tv.setTextColor(ui.config.s_color[2][ui.config.theme_mode]);
			} else {
				tv.setTextColor(ui.config.s_color[1][ui.config.theme_mode]);
			}

//___________________font
			boolean is_mono_space = (n & 8) != 0;
			final Typeface font = is_mono_space ? Typeface.MONOSPACE : ui.config.font;
			// Monospace text ignores the configured line spacing multiplier and uses 1.
			float h_space = is_mono_space ? 1f : ui.config.font_h_space;
			tv.setLineSpacing(0, h_space);

//______________________________________________
			// 0x10 = not bold, 0x20 = italic
			if ((n & 0x10) != 0) {
				if ((n & 0x20) != 0) {
					tv.setTypeface(font, Typeface.ITALIC);
				} else {
					tv.setTypeface(font, Typeface.NORMAL);
				}
			} else {
				if ((n & 0x20) != 0) {
					tv.setTypeface(font, Typeface.BOLD_ITALIC);
				} else {
					tv.setTypeface(font, Typeface.BOLD);
				}
			}


			cache[5] = n;
		}
//____________________
		if ((n & 0x80) != 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// From API 24 this flag separates paragraphs with a single line break; older
				// versions use the deprecated one-argument form.
				tv.setText(Html.fromHtml(s, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					//noinspection deprecation
					tv.setText(Html.fromHtml(s));
				} else {
					//noinspection deprecation
					tv.setText(Html.fromHtml(s));
				}
			}
		} else {
			tv.setText(s);
		}
	}

	// f_type 1 and 2 use the logo box, with and without padding, 8 uses the inner icon box, and
	// other types take their width from saved_layouts_cache keyed by type and item spans.
	// f_position 4 with types 3 and 4 gets rounded top corners and a progress line.
	public void bind_image(final ImageView f_v, final String f_value, final int f_type, final int f_event_flags, final JUiViewHolder f_vh, final int f_position) {
		if (f_v == null) {
			return;
		}
		final int[] cache = check_cache(f_v);
		int img_w, img_h;
		// Sizes are recomputed only when the type differs from the cached one or the orientation
		// check fails; otherwise the cached width and height are reused.
		if (cache[6] != f_type || ui.orientation != cache[9]) {
			ViewGroup.LayoutParams lp = f_v.getLayoutParams();
			switch (f_type) {
				case 1:
				case 2:
					lp.width = lp.height = img_w = img_h = LOGO_W_H;
					int padding;
					if (f_type == 1) {
						padding = ui.px(ICO_PADD_DP);
					} else {
						padding = 0;
					}
					f_v.setPadding(padding, padding, padding, padding);
					ui.set_margin(f_v, _2DP, _2DP, _2DP, _2DP);
					break;
				case 8:
					lp.width = lp.height = img_w = img_h = ICO_NP_W_H;
					f_v.setPadding(0, 0, 0, 0);
					ui.set_margin(f_v, _2DP, _2DP, _2DP, _2DP);
					break;
				default:
					img_w = ui.saved_layouts_cache.get(f_type, f_vh.item.span_v, f_vh.item.span_h);
					// A zero width means this type and span pair has not been measured yet, so the
					// view is collapsed to wrap content until the width is learned.
					if (img_w == 0) {
						f_v.setImageDrawable(null);
						lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
						// bind_num is captured so the retry stops if the holder is bound to
						// another item meanwhile. data[0] counts runs, with a cap of 101; data[1]
						// is 0 while waiting for a width, 1 after seeing one, and 2 once it is
						// cached and a rebind is due.
						final int bind_num = f_vh.bind_num;
						final int[] data = new int[]{0, 0};
						// wait until the parent has a width, then cache it and bind again
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (bind_num != f_vh.bind_num) {
									return;
								}
								if (f_vh.item == null) {
									return;
								}
								if (data[0] > 100) {
//discard
									return;
								}
								data[0]++;
								if (data[1] == 2) {
									bind_image(f_v, f_value, f_type, f_event_flags, f_vh, f_position);
									return;
								}

								int w_i = ((ViewGroup) f_v.getParent()).getWidth();
								// A width must be positive on two reads 200 ms apart, and the
								// second read is the one stored; a zero on the second read
								// restarts the wait.
								if (data[1] == 1) {
									if (w_i > 0) {
										ui.saved_layouts_cache.put(f_type, f_vh.item.span_v, f_vh.item.span_h, w_i);
										data[1] = 2;
										handler.post(this);
										return;
									} else {
										data[1] = 0;
									}
								}
								if (w_i > 0) {
									data[1] = 1;
									handler.postDelayed(this, 200);
								} else {
									handler.post(this);
								}
							}

						});
						return;
					}
					// From a 400 px width: type 3 gives height 220, type 4 gives 640, type 6 gives
					// 100, type 7 gives the width less 6 dp, and type 5 becomes a square 40 dp
					// narrower than the width.
					if (f_type == 7) {
						img_h = img_w - ui.px(6);
					} else if (f_type == 5) {
						img_w -= ui.px(40);
						img_h = img_w;
					} else if (f_type == 3) {
						img_h = (int) (img_w * 0.55);
					} else if (f_type == 4) {
						img_h = (int) (img_w * 1.6);
					} else if (f_type == 6) {
						img_h = (int) (img_w * .25);
					} else {
						img_h = ViewGroup.LayoutParams.WRAP_CONTENT;
					}
					lp.width = img_w;
					lp.height = img_h;
			}
			f_v.setLayoutParams(lp);

			cache[6] = f_type;
			cache[7] = img_w;
			cache[8] = img_h;
		} else {
			img_w = cache[7];
			img_h = cache[8];
		}
		// Applies style 5 with all corners rounded on every call; bind_style's cache makes repeat
		// calls cheap.
		bind_style(f_v, -1, 5, -1, ui.config.radius_px_packed_all, f_event_flags, f_vh);

		if (f_value == null || f_value.isEmpty()) {
			// A load still running for a recycled view is cancelled, so its picture does not come
			// later.
			Glide.with(ui).clear(f_v);
			f_v.setImageDrawable(null);
			return;
		}
		String set_image_link = f_value;
		// "R::" values name bundled resources, looked up first in R_map and then in R_map2. Only
		// drawables from the first map are tinted, with the button color when the view is
		// clickable or long-clickable; mutate keeps the tint from reaching other users of the same
		// drawable.
		if (f_value.startsWith("R::")) {
			Glide.with(ui).clear(f_v);
			f_v.setScaleType(ImageView.ScaleType.FIT_XY);
			Integer resource_id;
			boolean from_primary = true;
			if ((resource_id = JUiConfig.R_map.get(f_value)) == null) {
				from_primary = false;
				if ((resource_id = JUiConfig.R_map2.get(f_value)) == null) {
					f_v.setImageDrawable(null);
					return;
				}
			}
			f_v.setImageResource(resource_id);
			if (from_primary) {
				if ((f_event_flags & 1) != 0 || (f_event_flags & 0x10) != 0) {
					DrawableCompat.setTint(f_v.getDrawable().mutate(), ContextCompat.getColor(ui, R.color.def_btn));
				} else {
					DrawableCompat.setTint(f_v.getDrawable().mutate(), ContextCompat.getColor(ui, R.color.def_tint));
				}
			}
			return;
		} else {
			if (f_value.charAt(0) == '/') {
				set_image_link = "file:///android_asset/image" + f_value;
			}
		}

//________________________________________GLIDE

		final boolean event_set = f_event_flags > 0;
		RequestOptions ro = new RequestOptions();
		final GradientDrawable gd_bg;
		if (!event_set) {
			gd_bg = new GradientDrawable();
			gd_bg.setColor(loading_background);
		} else {
			gd_bg = null;
		}

		// The loading background rounds only its top-left and top-right corners, matching the
		// transform that rounds just the top of the image.
		if (f_position == 4 && (f_type == 3 || f_type == 4)) {
			final int len = ui.config.radius_dp;
			ro.transform(new GranularRoundedCorners(len, len, 0, 0));
			if (!event_set) {
				gd_bg.setCornerRadii(new float[]{len, len, len, len, 0, 0, 0, 0});
			}

			//Progress______________
			if (f_vh != null && f_vh.item != null && f_vh.item.progress >= 0 && f_vh.item.progress <= 10000 && f_vh.v_progress_line != null) {
				// Progress runs from 0 to 10000; 2500 gives 0.25, so on a 400 px image the line is
				// 100 px wide.
				float p = ((float) f_vh.item.progress) / 10000f;
				ViewGroup.LayoutParams lp = f_vh.v_progress_line.getLayoutParams();
				lp.width = (int) (p * img_w);
				f_vh.v_progress_line.setLayoutParams(lp);
				if (f_vh.v_progress_line.getVisibility() != View.VISIBLE) {
					f_vh.v_progress_line.setVisibility(View.VISIBLE);
				}
			}
		} else if (f_type == 5) {
			// Half the width as radius turns the square type 5 image into a circle.
			int radius_p = img_w / 2;
			ro.transform(new RoundedCorners(radius_p));
			if (!event_set) {
				gd_bg.setCornerRadius(radius_p);
			}
		} else {
			int radius_p = ui.config.radius_dp;
			ro.transform(new RoundedCorners(radius_p));
			if (!event_set) {
				gd_bg.setCornerRadius(radius_p);
			}
		}

		// Decodes straight to the computed box size.
		ro.override(img_w, img_h);
		ro.set(Downsampler.ALLOW_HARDWARE_CONFIG, true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Glide refuses to start a request for a destroyed activity, so the load stops here;
			// isDestroyed exists only from API 17.
			if (ui.isDestroyed()) {
				return;
			}
		}

		RequestBuilder<Drawable> rbd = Glide.with(ui).load(set_image_link);
		// While loading the placeholder is centered over the tinted background; onResourceReady
		// then removes the background and switches to FIT_XY.
		if (!event_set) {
			rbd.placeholder(R.drawable.loading_20dp);
			f_v.setScaleType(ImageView.ScaleType.CENTER);
			if (Build.VERSION.SDK_INT < 16) {
				f_v.setBackgroundDrawable(gd_bg);
			} else {
				f_v.setBackground(gd_bg);
			}
		} else {
			f_v.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		// onResourceReady returns false so Glide still applies the result to f_v itself. A failure
		// icon set by onLoadFailed is kept by returning true.
		rbd.apply(ro).listener(new RequestListener<Drawable>() {
			@Override
			public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
				if (!event_set) {
					f_v.setImageResource(R.drawable.loading_fail_20dp);
					return true;
				}
				return false;
			}

			@Override
			public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
				if (!event_set) {
					if (Build.VERSION.SDK_INT < 16) {
						f_v.setBackgroundDrawable(null);
					} else {
						f_v.setBackground(null);
					}
					f_v.setScaleType(ImageView.ScaleType.FIT_XY);
				}
				return false;
			}
		}).into(f_v);
	}

}
