/*
 * Builds a scrollable launcher board whose tiles, clock and date sit at fixed design coordinates
 * (900 wide in portrait, 1920 by 1080 otherwise), scaled to the screen by one factor and centred
 * horizontally. The constructor asks a Deck for slots and places one self-drawn Tile per slot in a
 * FrameLayout inside the ScrollView. A repeating runnable refreshes the clock, the date and the
 * "record" tile once a minute while the board is attached. D-pad presses are routed through
 * Deck.next rather than the default focus search, and focused tiles are scrolled into view.
 */
package cn.talleria;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.talleria.home.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

final class Board extends ScrollView {

	/**
	 * Draws its own background and artwork in tile-local design units; clicks open the key through
	 * Home, and long presses move an app pin or open pin editing.
	 */
	private final class Tile extends View {

		private final String key;
		private final String title;
		private final boolean small;
		/**
		 * Design-space top of the slot, compared with deck.secondRow in reveal to decide whether a
		 * tile belongs to the top rows.
		 */
		private final int y;
		private final float scale;
		private final float width;
		private final float height;
		private final float radius;
		private final RectF bounds;
		private final Paint ink = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG );
		private BitmapShader picture;
		private Drawable icon;
		private LinearGradient tone;

		Tile( final String key, final int x, final int y, final int width, final int height ) {
			super( home );
			this.y = y;
			this.key = key;
			title = key.startsWith( "app:" ) ? home.label( key.substring( 4 ) ) : name( key );
			setContentDescription( title );
			setFocusable( true );
			setClickable( true );
			setOnClickListener( ( final View view ) -> home.open( key ) );
			setOnLongClickListener( ( final View view ) -> {
				if( key.startsWith( "app:" ) ) home.movePin( key.substring( 4 ) );
				else home.editPins();
				return true;
			} );
			small = key.equals( "add" ) || key.equals( "swap" );
			// Artwork is drawn for a fixed base size and scaled to fit: small tiles are designed
			// 111 wide and the hint is designed 78 high. For example, an "add" slot 222 wide gives
			// scale 2, so the drawing space is 111 wide and everything is drawn at double size.
			scale = small ? ( width / 111f ) : key.equals( "hint" ) ? ( height / 78f ) : ( tall ? 1.2461059f : 1f );
			// Width and height are divided by scale so that onDraw, which multiplies by unit *
			// scale, maps these local units back onto the full slot size.
			this.width = width / scale;
			this.height = height / scale;
			// Half the height makes the hint tile pill shaped.
			radius = key.equals( "hint" ) ? this.height / 2 : small ? 13 : 19;
			bounds = new RectF( 0, 0, this.width, this.height );
			int from, to, image = 0;
			switch( key ) {
				case "record" -> {
					from = 0xff557fcf;
					to = 0xff374e9e;
					image = R.drawable.album;
				}
				case "video" -> {
					from = 0xff557fcf;
					to = 0xff374e9e;
					image = R.drawable.film;
				}
				case "rank" -> {
					from = 0xff557fcf;
					to = 0xff374e9e;
					image = R.drawable.cinema;
				}
				case "history" -> {
					from = 0xff778fcd;
					to = 0xff455c9b;
				}
				case "memory" -> {
					from = 0xff58d3d5;
					to = 0xff22a6b8;
				}
				case "music" -> {
					from = 0xffffa258;
					to = 0xfffc525d;
				}
				case "book" -> {
					from = 0xffe89471;
					to = 0xffb95a6b;
				}
				case "apps" -> {
					from = 0xff68c6f8;
					to = 0xff3c85f5;
				}
				case "home" -> {
					from = 0xff557fcf;
					to = 0xff374e9e;
					image = R.drawable.room;
				}
				default -> {
					from = 0xff557fcf;
					to = 0xff374e9e;
					if( key.startsWith( "app:" ) ) try {
						// The generic mark is set first so the tile still shows an icon when the
						// package lookup throws NameNotFoundException and the catch leaves it
						// unchanged.
						icon = getResources().getDrawable( R.drawable.mark );
						icon = home.getPackageManager().getApplicationIcon( key.substring( 4 ) );
					}
					catch( final PackageManager.NameNotFoundException ignored ) {
					}
				}
			}
			// Stretch the background picture over the whole tile
			if( image != 0 ) {
				final Bitmap bitmap = ( ( BitmapDrawable ) getResources().getDrawable( image ) ).getBitmap();
				picture = new BitmapShader( bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP );
				final Matrix matrix = new Matrix();
				// Maps bitmap pixels onto local tile units, so the picture covers the rounded rect
				// exactly whatever its own size.
				matrix.setScale( this.width / bitmap.getWidth(), this.height / bitmap.getHeight() );
				picture.setLocalMatrix( matrix );
			}
			// The gradient is always built, but onDraw uses it only for tiles that have no
			// picture.
			tone = new LinearGradient( 0f, 0f, this.width, this.height, from, to, Shader.TileMode.CLAMP );
		}

		@Override
		protected void onFocusChanged( final boolean focus, final int direction, final Rect previous ) {
			super.onFocusChanged( focus, direction, previous );
			if( focus ) {
				home.focus( key );
				// Posted so the scroll runs after the focus change has settled and the tile's
				// bounds are current.
				post( () -> reveal( this, true ) );
			}
			animate().scaleX( focus ? 1.045f : 1f ).scaleY( focus ? 1.045f : 1f ).setDuration( 155 ).start();
			invalidate();
		}

		@Override
		protected void drawableStateChanged() {
			super.drawableStateChanged();
			// onDraw reads isPressed, so the pressed colour needs a redraw whenever the drawable
			// state changes.
			invalidate();
		}

		/**
		 * Clears the shader because the shared Paint may still hold the picture or gradient from
		 * the background, which would otherwise override the solid colour.
		 */
		private void color( final int value ) {
			ink.setStyle( Paint.Style.FILL );
			ink.setColor( value );
			ink.setShader( null );
			ink.setStrokeCap( Paint.Cap.ROUND );
		}

		/**
		 * Builds on color, so every stroke is white with round caps unless the colour is changed
		 * afterwards, as hint does per arc.
		 */
		private void stroke( final float size ) {
			color( 0xffffffff );
			ink.setStyle( Paint.Style.STROKE );
			ink.setStrokeWidth( size );
		}

		private void line( final Canvas canvas, final float left, final float top, final float right, final float bottom ) {
			canvas.drawLine( left, top, right, bottom, ink );
		}

		private void symbol( final Canvas canvas ) {
			final var cx = width / 2;
			stroke( 4 );
			if( key.equals( "add" ) ) {
				line( canvas, cx - 18, 38, cx + 18, 38 );
				line( canvas, cx, 20, cx, 56 );
			}
			else {
				canvas.drawRoundRect( new RectF( cx - 23, 21, cx + 23, 52 ), 5, 5, ink );
				line( canvas, cx - 10, 59, cx + 10, 59 );
				line( canvas, cx - 11, 36, cx + 11, 36 );
				line( canvas, cx + 6, 31, cx + 11, 36 );
				line( canvas, cx - 6, 41, cx - 11, 36 );
			}
			text( canvas, title, cx, 91, 20, 0xffffffff, true );
		}

		private void hint( final Canvas canvas ) {
			final int[] colors = { 0xff7acffd, 0xff5ce6d2, 0xffffd288, 0xffff8b8f };
			stroke( 8 );
			for( int i = 0; i < 4; i++ ) {
				ink.setColor( colors[ i ] );
				// Four 76 degree arcs start 90 degrees apart with a 6 degree offset, leaving small
				// gaps between the coloured quarters of the ring.
				canvas.drawArc( new RectF( 27, 20, 65, 58 ), 90 * i + 6, 76, false, ink );
			}
			final var hint = prefs.optString( "hint" );
			text( canvas, hint.isEmpty() ? "想找什么应用？按确定键搜索" : hint, 89, 48, 25, 0xfff2f8ff, false );
		}

		private void appIcon( final Canvas canvas ) {
			final var cx = width / 2;
			if( key.equals( "apps" ) ) {
				color( 0xfff1faff );
				for( int i = 0; i < 4; i++ )
					canvas.drawRoundRect( new RectF( cx - 28 + 31 * ( i % 2 ), 28 + 31 * ( i / 2 ), cx - 3 + 31 * ( i % 2 ), 53 + 31 * ( i / 2 ) ), 5, 5, ink );
			}
			else {
				stroke( 5 );
				canvas.drawArc( new RectF( cx - 30, 28, cx + 30, 88 ), 135, 270, false, ink );
				line( canvas, cx, 59, cx + 17, 40 );
				color( 0xffffffff );
				canvas.drawCircle( cx, 59, 5, ink );
			}
			text( canvas, title, cx, height - 21, 23, 0xffffffff, true );
		}

		private void text( final Canvas canvas, final String text, final float x, final float y, final float size, final int color, final boolean center ) {
			color( color );
			ink.setTextSize( size );
			ink.setTypeface( Typeface.create( "sans-serif", Typeface.NORMAL ) );
			ink.setTextAlign( center ? Paint.Align.CENTER : Paint.Align.LEFT );
			// The available width is the tile width minus a margin: about 13 units in total for
			// centred text, or what is left to the right of x minus 12 for left-aligned text.
			final var length = ink.breakText( text, true, center ? width - 13 : width - x - 12, null );
			// When the text does not fit, one more character is dropped to make room for the
			// ellipsis; for example, if 5 of 8 characters fit, 4 are kept plus "…". Math.max keeps
			// the substring valid when nothing fits, leaving just "…".
			final var value = length < text.length() ? text.substring( 0, Math.max( length - 1, 0 ) ) + '…' : text;
			canvas.drawText( value, x, y, ink );
		}

		@Override
		protected void onDraw( final Canvas canvas ) {
			canvas.save();
			// From here on, every coordinate is in local tile units; save and restore keep this
			// scale from leaking into other drawing.
			canvas.scale( unit * scale, unit * scale );
			final var on = isFocused() || isPressed();
			color( 0xffffffff );
			// Small tiles turn solid red when focused or pressed, and the hint tile only changes
			// its translucency; every other tile keeps its picture or gradient.
			if( small ) color( on ? 0xfff36264 : 0x563b69ad );
			else if( key.equals( "hint" ) ) color( on ? 0x785b80bf : 0x40b6d8ff );
			else if( picture != null ) ink.setShader( picture );
			else ink.setShader( tone );
			canvas.drawRoundRect( bounds, radius, radius, ink );
			switch( key ) {
				case "apps", "memory" -> appIcon( canvas );
				case "book", "rank", "history" -> {
					text( canvas, title, 25, 54, 29, 0xffffffff, false );
					if( !key.equals( "rank" ) ) {
						stroke( 6 );
						// Icons for these keys are centred at 62% of the tile height, below the
						// title drawn near the top.
						final var top = height * 0.62f;
						if( key.equals( "history" ) ) {
							canvas.drawCircle( width / 2, top, 42, ink );
							line( canvas, width / 2, top, width / 2, top - 22 );
							line( canvas, width / 2, top, width / 2 + 16, top + 10 );
						}
						else {
							canvas.drawRoundRect( new RectF( width / 2 - 46, top - 35, width / 2 + 46, top + 37 ), 8, 8, ink );
							line( canvas, width / 2 - 44, top - 13, width / 2 + 44, top - 13 );
							for( int x : new int[] { -25, 25 } )
								line( canvas, width / 2 + x, top - 45, width / 2 + x, top - 26 );
						}
					}
				}
				case "video" -> text( canvas, title, 25, 285, 32, 0xffffffff, false );
				case "home" -> {
					text( canvas, title, 24, 50, 30, 0xff634e3f, false );
					text( canvas, prefs.optString( "weather" ).isEmpty() ? "家庭设备" : prefs.optString( "weather" ), 24, 100, 23, 0xff937863, false );
					text( canvas, "设备与设置", 24, 137, 20, 0xff917761, false );
				}
				case "add", "swap" -> symbol( canvas );
				case "hint" -> hint( canvas );
				case "music" -> {
					color( 0x33fff4c9 );
					canvas.drawCircle( width - 53, 33, 83, ink );
					text( canvas, title, 23, 89, 30, 0xffffffff, false );
					stroke( 6 );
					line( canvas, width - 79, 52, width - 79, 91 );
					line( canvas, width - 79, 52, width - 46, 43 );
					line( canvas, width - 46, 43, width - 46, 83 );
					color( 0xffffffff );
					canvas.drawOval( new RectF( width - 96, 83, width - 76, 100 ), ink );
					canvas.drawOval( new RectF( width - 63, 75, width - 43, 92 ), ink );
				}
				case "record" -> {
					final var now = new Date();
					// The record tile shows today's date, so the tick runnable invalidates it
					// every minute to keep it current.
					text( canvas, format( "dd", now ), 25, 88, 66, 0xfff8fbff, false );
					text( canvas, format( "M月  EEEE", now ), 29, 128, 22, 0xffdfebf4, false );
					text( canvas, "音乐随心听", 27, 242, 30, 0xffffffff, false );
					text( canvas, prefs.optString( "music" ).isEmpty() ? "选择音乐应用" : "打开音乐应用", 27, 281, 21, 0xffdbe6f5, false );
				}
				default -> {
					if( icon != null ) {
						final var half = ( int ) width / 2;
						icon.setBounds( half - 43, 29, half + 43, 115 );
						icon.draw( canvas );
					}
					text( canvas, title, width / 2f, height - 33, 25, 0xffffffff, true );
				}
			}
			// Focus ring inset by 2 units so the 4-unit stroke stays inside the rounded bounds;
			// small tiles show focus only through their fill colour.
			if( on && !small ) {
				stroke( 4 );
				canvas.drawRoundRect( new RectF( 2, 2, width - 2, height - 2 ), radius, radius, ink );
			}
			canvas.restore();
		}
	}

	private static String format( final String pattern, final Date time ) {
		return new SimpleDateFormat( pattern, Locale.CHINA ).format( time );
	}

	/**
	 * Maps built-in tile keys to display titles; any other key, including ones with an "app:"
	 * prefix, is returned unchanged.
	 */
	static String name( final String key ) {
		return switch( key ) {
			case "video" -> "精选视频";
			case "book" -> "我的预约";
			case "rank" -> "热播榜单";
			case "memory" -> "内存加速";
			case "record" -> "音乐";
			case "swap" -> "切换桌面";
			case "home" -> "我的家";
			case "history" -> "我的历史";
			case "hint" -> "搜索应用";
			case "music" -> "音乐随心听";
			case "apps" -> "我的应用";
			case "add" -> "添加卡片";
			default -> key;
		};
	}

	private final Home home;
	private final JSONObject prefs;
	private final Deck deck;
	private final boolean tall;
	private final int designWidth;
	/**
	 * Screen pixels per design unit.
	 */
	private final float unit;
	/**
	 * Left margin that centres the design width when the screen is wider than designWidth * unit.
	 */
	private final float offset;
	private final FrameLayout layer;
	private final TextView clock;
	private final TextView day;
	/**
	 * Keyed by slot key in insertion order; lookups by "swap", "apps", "record" and keys returned
	 * from deck.next all go through this map.
	 */
	private final LinkedHashMap<String, Tile> cards = new LinkedHashMap<>();
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			final Date now = new Date();
			clock.setText( format( "HH:mm", now ) );
			final var weather = prefs.optString( "weather" );
			// The weather string, when present, is appended after the date with extra spacing.
			day.setText( format( "MM月dd日   EEEE", now ) + ( weather.isEmpty() ? "" : "     " + weather ) );
			final var record = cards.get( "record" );
			if( record != null ) record.invalidate();
			// Run again just after the next minute starts
			postDelayed( this, 60100 - System.currentTimeMillis() % 60_000 );
		}
	};

	Board( final Home context, final JSONObject preferences, final String target ) {
		super( context );
		home = context;
		prefs = preferences;
		final var compact = preferences.optBoolean( "compact" );
		deck = new Deck( context.portrait(), compact, LibraryScreen.list( preferences.optJSONArray( "hidden" ) ), LibraryScreen.list( preferences.optJSONArray( "pins" ) ) );
		final int width = getResources().getDisplayMetrics().widthPixels;
		final int height = getResources().getDisplayMetrics().heightPixels;
		tall = context.portrait();
		designWidth = tall ? 900 : 1920;
		// Landscape uses the smaller ratio so the whole 1920 by 1080 layout fits; for example,
		// 2560 by 1080 gives min(1.333, 1) = 1, and then offset is (2560 - 1920) / 2 = 320.
		unit = tall ? width / 900f : Math.min( width / 1920f, height / 1080f );
		offset = ( width - designWidth * unit ) / 2;
		setVerticalScrollBarEnabled( false );
		setOverScrollMode( OVER_SCROLL_NEVER );
		setFillViewport( true );
		setClipToPadding( false );
		setBackgroundResource( R.drawable.night );
		layer = new FrameLayout( context );
		layer.setClipChildren( false );
		layer.setClipToPadding( false );
		addView( layer, new LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
		// The clock is 216 units high and centred on deck.clockY; the date line starts 92 units
		// below that point.
		clock = label( deck.clockY - 108, 216, tall ? 158 : 174, true );
		day = label( deck.clockY + 92, 58, tall ? 34 : 31, false );
		for( final var slot : deck.slots.values() )
			tile( slot.key, slot.x, slot.y, slot.w, slot.h );
		// Falls back to the "apps" tile when the requested target has no card.
		var first = cards.get( target );
		if( first == null ) first = cards.get( "apps" );
		if( !isInTouchMode() ) first.requestFocus();
		final var focus = first;
		// Focus is requested again after the first layout, and the board jumps to it without
		// animation, because in key mode the earlier request comes before views have bounds.
		post( () -> {
			if( !isInTouchMode() ) {
				focus.requestFocus();
				reveal( focus, false );
			}
		} );
	}

	private TextView label( final int top, final int height, final int size, final boolean thin ) {
		final var value = new TextView( home );
		value.setTextColor( 0xffffffff );
		value.setTextSize( TypedValue.COMPLEX_UNIT_PX, size * unit );
		value.setIncludeFontPadding( false );
		value.setGravity( Gravity.CENTER );
		value.setSingleLine();
		value.setEllipsize( TextUtils.TruncateAt.END );
		value.setTypeface( Typeface.create( thin ? "sans-serif-thin" : "sans-serif-light", Typeface.NORMAL ) );
		value.setShadowLayer( 2 * unit, 0, unit, 0x33203659 );
		// Labels span the design width with a 40-unit margin on each side.
		place( value, 40, top, designWidth - 80, height );
		return value;
	}

	private void place( final View view, final int left, final int top, final int width, final int height ) {
		// Design units are converted to pixels by rounding, and offset is added only to the left
		// margin, as vertical placement starts at the top.
		final var size = new FrameLayout.LayoutParams( Math.round( width * unit ), Math.round( height * unit ) );
		size.leftMargin = Math.round( left * unit + offset );
		size.topMargin = Math.round( top * unit );
		layer.addView( view, size );
	}

	private void tile( final String key, final int left, final int top, final int width, final int height ) {
		final var view = new Tile( key, left, top, width, height );
		cards.put( key, view );
		place( view, left, top, width, height );
		// Keeps the scrolling content tall enough to reach this tile's bottom plus 85 units in
		// portrait or 55 otherwise; each call overwrites the earlier value.
		layer.setMinimumHeight( Math.round( ( top + height + ( tall ? 85 : 55 ) ) * unit ) );
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removing first avoids having two tick chains running if the board is attached again;
		// run() then updates the display at once and schedules the next minute.
		removeCallbacks( tick );
		tick.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks( tick );
		super.onDetachedFromWindow();
	}

	/**
	 * Returns true when it scrolled back to the top and moved focus to "swap", and false when the
	 * board is already at the top so the caller can handle the key itself.
	 */
	boolean returnTop() {
		if( getScrollY() <= 0 ) return false;
		cards.get( "swap" ).requestFocus();
		smoothScrollTo( 0, 0 );
		return true;
	}

	private void reveal( final Tile view, final boolean smooth ) {
		// Keeps a 55-unit margin between the revealed tile and the viewport edge.
		final int inset = Math.round( unit * 55 );
		final int bottom = view.getBottom(), top = view.getTop();
		final int target;
		final int scroll = getScrollY();
		// In landscape, tiles in the top rows snap the board to the top when they fit there, so
		// the clock stays visible. Otherwise it scrolls only as far as needed: for example, with a
		// viewport height of 1080, scroll 0, bottom 1100 and inset 55, the target is 75.
		if( !tall && view.y <= deck.secondRow && bottom + inset <= getHeight() ) target = 0;
		else if( top < scroll + inset ) target = Math.max( 0, top - inset );
		else if( bottom + inset > scroll + getHeight() ) target = bottom + inset - getHeight();
		else return;
		if( smooth ) smoothScrollTo( 0, target );
		else scrollTo( 0, target );
	}

	@Override
	public boolean dispatchKeyEvent( final KeyEvent event ) {
		final int key = event.getKeyCode();
		// The range check covers exactly the four D-pad directions, UP through RIGHT; any other
		// key, including centre, goes to the default handling.
		if( key < KeyEvent.KEYCODE_DPAD_UP || key > KeyEvent.KEYCODE_DPAD_RIGHT ) return super.dispatchKeyEvent( event );
		// Key-up events for arrows are consumed so the ScrollView never runs its own focus or
		// scroll step.
		if( event.getAction() != KeyEvent.ACTION_DOWN ) return true;
		final var focus = findFocus();
		if( !( focus instanceof Tile current ) ) {
			// Any focus outside a tile, or none at all, is reset to the "swap" card.
			cards.get( "swap" ).requestFocus();
			return true;
		}
		final var target = cards.get( deck.next( current.key, key ) );
		// A null or unchanged result means there is no neighbour in that direction; the key is
		// still consumed so focus stays put.
		if( target != null && target != current ) {
			target.requestFocus();
			reveal( target, true );
		}
		return true;
	}
}
