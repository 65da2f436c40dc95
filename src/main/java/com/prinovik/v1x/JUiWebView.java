/*
 * Hosts a WebView inside a movable, resizable, see-through dialog and routes its page, JavaScript
 * and touch events to the Lua side. Each Lua callback goes through pre_call, which resets the Lua
 * stack and pushes the global dispatcher with "UiWebView" and an event name; the caller then
 * pushes its own arguments and calls ui.app.pcall. The Lua side steers the dialog through run,
 * which picks a command from the string at stack index 3. One of those commands sets the events
 * bitmask, and the web and chrome clients check that mask before forwarding anything to Lua.
 */
package com.prinovik.v1x;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatDialog;

import java.io.UnsupportedEncodingException;

import org.garmera.Lua;

/**
 * Lua reaches this dialog through run; the touch and attach listeners take care of where the
 * floating panel sits and how big it is.
 */
public class JUiWebView extends AppCompatDialog
	implements Lua.Function, View.OnClickListener ,View.OnTouchListener ,View.OnAttachStateChangeListener
{
	final JUi ui;
	final View parent;
	final WebView webview;

	final RelativeLayout rl_web_container;

	/**
	 * Bitmask that picks which callbacks go to Lua: 2 alert, 4 console, 8 confirm, 0x10 prompt,
	 * 0x20 progress, 0x40 title, 0x80 URL override, 0x100 request intercept, 0x200 error, 0x400
	 * page started, 0x800 page finished. At 0 every callback keeps the WebView default behaviour.
	 */
	int events=0;


	/**
	 * Forwards navigation callbacks to Lua whenever their bit is set in events. Otherwise the base
	 * WebViewClient handles them.
	 */
	class JWebViewClient extends WebViewClient
	{
		final JUiWebView ui_webview;

		JWebViewClient(JUiWebView wv) {
			this.ui_webview = wv;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Every SSL error stops that load; the page is never shown.
			handler.cancel();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if((this.ui_webview.events & 0x800) != 0) {
				long L = ui_webview.pre_call("on.page.finished");
				if (L != 0) {
					Lua.pushstring(L, url);
					ui.app.pcall(3, 0);
					// A full Lua garbage collection runs after each page-finished callback.
					Lua.gc(L, Lua.GCCOLLECT, 0);
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if((this.ui_webview.events & 0x400) != 0) {
				long L = ui_webview.pre_call("on.page.started");
				if (L != 0) {
					Lua.pushstring(L, url);
					ui.app.pcall(3, 0);
					Lua.gc(L, Lua.GCCOLLECT, 0);
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if((this.ui_webview.events & 0x200) != 0) {
				long L = ui_webview.pre_call("on.received.error");
				if (L != 0) {
					Lua.pushinteger(L, errorCode);
					Lua.pushstring(L, description);
					Lua.pushstring(L, failingUrl);
					ui.app.pcall(5, 0);
					Lua.gc(L, Lua.GCCOLLECT, 0);
				}


			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
			if( (this.ui_webview.events & 0x100) != 0){
				// The Lua call runs inside a JUi.Supplier given to
				// ui.run_on_ui_thread_wait_result, and this method returns whatever that call
				// returns.
				return ui.run_on_ui_thread_wait_result(
					new JUi.Supplier<WebResourceResponse>() {
						@Override
						public WebResourceResponse get() {
							long L = ui_webview.pre_call("should.intercept.request");
							if (L != 0) {
								Lua.pushstring(L, url);

								if (ui.app.pcall(3, 1)) {
									if (Lua.type(L, -1) == Lua.TBOOLEAN) {
										if(!Lua.toboolean(L, -1)) {
											Lua.pop(L, 1);
											// When Lua returns false, a response with null mime
											// type, encoding and data goes back in place of the
											// real resource.
											return new WebResourceResponse(null, null, null);
										}
									} else if (Lua.isjavaobject(L, -1)) {
										Object o = Lua.tojavaobject(L, -1);
										Lua.pop(L, 1);
										// Any Java object Lua returns is cast to
										// WebResourceResponse, so a value of another class fails
										// here with a ClassCastException.
										return (WebResourceResponse) o;
									}
									Lua.pop(L, 1);
								}
							}
							// Nil, true, any other type or a failed pcall leaves the request to
							// the default handling.
							return JWebViewClient.super.shouldInterceptRequest(view, url);
						}
					});
			}

			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			if( (this.ui_webview.events & 0x80) != 0){
				// Only a Lua boolean decides the override. A true result cancels the navigation
				// and false lets it load; anything else falls back to super.
				return ui.run_on_ui_thread_wait_result(
					new JUi.Supplier<Boolean>() {
					@Override
					public Boolean get() {
						long L = ui_webview.pre_call("should.override.url.loading");
						if (L != 0) {
							Lua.pushstring(L, url);
							if (ui.app.pcall(3, 1)) {
								if (Lua.type(L, -1) == Lua.TBOOLEAN) {
									boolean b = Lua.toboolean(L, -1);
									Lua.pop(L, 1);
									return b;
								}
								Lua.pop(L, 1);
							}
						}
						return JWebViewClient.super.shouldOverrideUrlLoading(view, url);
					}
				});
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	class JWebChromeClient extends WebChromeClient
	{
		final JUiWebView ui_webview;

		JWebChromeClient(JUiWebView wv) {
			this.ui_webview = wv;


		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// The Lua handler gets just the alert message, not the URL.
			if( (this.ui_webview.events & 2) != 0)
			{
				long L = ui_webview.pre_call("on.js.alert");
				if (L != 0) {
					Lua.pushstring(L, message);
					// Only a boolean result replaces the default dialog handling. Any other type,
					// or a failed call, falls through to super. True confirms the alert, so the
					// page goes on.
					if (ui.app.pcall(3, 1)) {
						if (Lua.type(L, -1) == Lua.TBOOLEAN) {
							boolean b = Lua.toboolean(L, -1);
							Lua.pop(L, 1);
							if (b) result.confirm();
							return b;
						}
						Lua.pop(L, 1);
					}
				}
			}

			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

			if( (this.ui_webview.events & 4) != 0){
				long L = ui_webview.pre_call("on.console.message");
				if (L != 0) {
					Lua.pushstring(L , consoleMessage.message());
					// The level goes to Lua as its enum name string, for example "ERROR" or "LOG".
					Lua.pushstring(L , consoleMessage.messageLevel().name());
					Lua.pushinteger(L , consoleMessage.lineNumber());
					Lua.pushstring(L , consoleMessage.sourceId());

					if (ui.app.pcall(6, 1)) {
						if (Lua.type(L, -1) == Lua.TBOOLEAN) {
							boolean b = Lua.toboolean(L, -1);
							Lua.pop(L, 1);
							return b;
						}
						Lua.pop(L, 1);
					}
				}
			}

			return super.onConsoleMessage(consoleMessage);
		}


		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			// Three arguments (URL, message and the JsResult object) make pcall(5, 1).
			if( (this.ui_webview.events & 8) != 0){
				long L = ui_webview.pre_call("on.js.confirm");
				if (L != 0) {
					Lua.pushstring(L , url);
					Lua.pushstring(L , message);
					// A handler that returns true answers the page through result.confirm() or
					// result.cancel().
					Lua.pushjavavalue(L , result);

					if (ui.app.pcall(5, 1)) {
						if (Lua.type(L, -1) == Lua.TBOOLEAN) {
							boolean b = Lua.toboolean(L, -1);
							Lua.pop(L, 1);
							return b;
						}
						Lua.pop(L, 1);
					}
				}
			}

			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			// Four arguments make pcall(6, 1); the JsPromptResult comes last.
			if( (this.ui_webview.events & 0x10) != 0){
				long L = ui_webview.pre_call("on.js.prompt");
				if (L != 0) {
					Lua.pushstring(L , url);
					Lua.pushstring(L , message);
					Lua.pushstring(L , defaultValue);
					// A handler that returns true answers through result.confirm(text) or
					// result.cancel().
					Lua.pushjavavalue(L , result);

					if (ui.app.pcall(6, 1)) {
						if (Lua.type(L, -1) == Lua.TBOOLEAN) {
							boolean b = Lua.toboolean(L, -1);
							Lua.pop(L, 1);
							return b;
						}
						Lua.pop(L, 1);
					}
				}
			}
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			if( (this.ui_webview.events & 0x20) != 0){
				long L = ui_webview.pre_call("on.progress.changed");
				if (L != 0) {
					Lua.pushinteger(L , newProgress);
					ui.app.pcall(3, 0);
				}
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			if( (this.ui_webview.events & 0x40) != 0){
				long L = ui_webview.pre_call("on.received.title");
				if (L != 0) {
					Lua.pushstring(L , title);
					ui.app.pcall(3, 0);
				}
			}
		}

	}

	public JUiWebView(JUi ui)
	{
		// The dialog has no title bar, a transparent decor and a full-screen window. The visible
		// panel is rl_web_container, which sits inside it.
		super(new ContextThemeWrapper(ui, android.R.style.Animation_Dialog));
		this.ui = ui;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window w = getWindow();
		w.getDecorView().setBackgroundResource(android.R.color.transparent);

		w.setLayout( android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);

		parent = LayoutInflater.from(ui).inflate(R.layout.web_panel, null, false);

		rl_web_container = parent.findViewById( R.id.rl_web_container );
		rl_web_container.addOnAttachStateChangeListener(this);

		// Copies the low byte of radius_px into all four bytes of one int; a radius of 12 (0x0C)
		// becomes 0x0C0C0C0C.
		ui.binder.bind_style( rl_web_container, -1
		                      , 1
		                      , -1, ((ui.config.radius_px&0xff)<<24) | ((ui.config.radius_px&0xff)<<16) | ((ui.config.radius_px&0xff)<<8) | (ui.config.radius_px&0xff)
		                      , 4, null
		                    );

		webview = parent.findViewById(R.id.webview_web);
		webview.setWebViewClient(new JWebViewClient(this));
		webview.setWebChromeClient(new JWebChromeClient(this));




		// The panel stays hidden until Lua sends the "visible" command.
		parent.setVisibility(View.GONE);

		setContentView(parent);

		parent.findViewById( R.id.img_web_goback ).setOnClickListener( this );
		parent.findViewById( R.id.img_web_close  ).setOnClickListener( this );
		// One onTouch handler serves both views: the resize handle changes width and height, and
		// touching the container itself drags the panel.
		parent.findViewById( R.id.img_web_resize  ).setOnTouchListener( this );
		rl_web_container.setOnTouchListener( this );
	}

	private boolean isMoving=false;
	private float initialX,initialY;
	/**
	 * The panel's starting size (resize) or margins (drag) at ACTION_DOWN; each move adds the
	 * finger's travel to these.
	 */
	private int pinitialX,pinitialY;

	public boolean onTouch(View v, MotionEvent event)
	{
		// Raw screen coordinates are used so the deltas stay correct while the panel moves under
		// the finger.
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isMoving=true;
				initialX = event.getRawX();
				initialY = event.getRawY();
				boolean bres = v.getId() == R.id.img_web_resize ;
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_web_container.getLayoutParams();
				pinitialX = (bres ? layoutParams.width : layoutParams.leftMargin);
				pinitialY = (bres ? layoutParams.height: layoutParams.topMargin);
				break;
			default:
				// up, cancel and any other action end the drag and clamp the panel
				isMoving = false;
				// Clamping uses the parent's size: the panel is at least pxNoZoom(200) wide and
				// pxNoZoom(100) high. At least that much must stay on screen on the right and
				// bottom, and margins never go below 0.
				int w = parent.getWidth();
				int h = parent.getHeight();
				layoutParams = (RelativeLayout.LayoutParams) rl_web_container.getLayoutParams();
				if ( layoutParams.width < ui.pxNoZoom(200.f) ) layoutParams.width = ui.pxNoZoom(200.f);
				if ( layoutParams.height < ui.pxNoZoom(100) ) layoutParams.height = ui.pxNoZoom(100.f);

				// Example: parent width 1080, pxNoZoom(200) = 400, leftMargin 900 leaves 180 <
				// 400, so leftMargin becomes 680.
				if ( w - layoutParams.leftMargin < ui.pxNoZoom(200) ) layoutParams.leftMargin = w - ui.pxNoZoom(200.f);
				if ( layoutParams.leftMargin <0 ) layoutParams.leftMargin = 0;

				if ( h - layoutParams.topMargin < ui.pxNoZoom(100.f) ) layoutParams.topMargin = h- ui.pxNoZoom(100.f);
				if ( layoutParams.topMargin <0 ) layoutParams.topMargin = 0;


				rl_web_container.setLayoutParams(layoutParams);

				break;
			// Without the clamp that the up branch applies, a move can give a negative size or
			// push the panel off screen.
			case MotionEvent.ACTION_MOVE:
				if (isMoving) {
					float dx = event.getRawX() - initialX;
					float dy = event.getRawY() - initialY;

					bres = v.getId() == R.id.img_web_resize ;
					layoutParams = (RelativeLayout.LayoutParams) rl_web_container.getLayoutParams();
					if( bres ) {
						layoutParams.width  = pinitialX + (int)dx;
						layoutParams.height = pinitialY + (int)dy;
					}
					else {
						layoutParams.leftMargin = pinitialX + (int)dx;
						layoutParams.topMargin = pinitialY + (int)dy;
					}

					rl_web_container.setLayoutParams(layoutParams);
				}
				break;
		}

		// Every event is consumed, so the WebView under the container does not get these touches.
		return true;
	}

	float downX, upX;
	float downY, upY;
	/**
	 * 0 means no press is being tracked; the up and cancel branches reset it.
	 */
	long down_time=0;


	/**
	 * Touches that reach the dialog itself, outside the panel, count as taps. A quick, short tap
	 * sends the Lua "close" event.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getRawX();
			downY = event.getRawY();
			down_time = System.currentTimeMillis();
		}


		if (event.getAction() == MotionEvent.ACTION_UP) {
			upX = event.getRawX();
			upY = event.getRawY();
			int MIN_DISTANCE = ui.px(10);
			int MAX_DURATION = 250;

			long now = System.currentTimeMillis();
			long TIME = now - down_time;
			down_time=0;

			// Example: down at (100,100) and up at (105,108) after 120 ms, with px(10) = 20. Both
			// deltas are under 20 and 120 < 250, so "close" is sent.
			if (TIME < MAX_DURATION) {
				float deltaX = Math.abs(downX - upX);
				float deltaY = Math.abs(downY - upY);
				if (deltaX < MIN_DISTANCE && deltaY < MIN_DISTANCE) {

					long l = pre_call("close");
					if (l != 0) {
						ui.app.pcall(2, 0);
						return true;
					}

				}

			}
		}
		if(event.getAction() == MotionEvent.ACTION_CANCEL) {
			down_time=0;
		}
		return true;
	}



	@Override
	public void onBackPressed() {
        // The key events go to the JUi activity before the dialog's own handling.
        ui.onBackPressed();
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		ui.onKeyDown(keyCode, event);
		// Returning false keeps the dialog's default key processing going after JUi sees the
		// event.
		return false;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		ui.onKeyLongPress(keyCode, event);
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		ui.onKeyUp(keyCode, event);
		return false;
	}


	public void close()
	{
		// Loads about:blank, then pauses the WebView and its timers before dismissing; the WebView
		// is not destroyed.
		webview.removeAllViews();
		webview.clearHistory();
		webview.clearCache(true);
		webview.loadUrl("about:blank");
		webview.onPause();
		webview.removeAllViews();
		webview.destroyDrawingCache();
		webview.pauseTimers();
		dismiss();
	}

	/*
	   Javascript Interface
	*/

	interface IJsInterface {
		@JavascriptInterface
		@android.annotation.TargetApi(17)
		public String call(final String value) throws UnsupportedEncodingException;
	}


	@Override
	public int run(long L) throws Exception {
		// Lua calls run with the command string at index 3 and its argument at index 4. Each
		// command returns 0 results.
		switch(Lua.tostring(L, 3)) {
			case "js_interface":
				// Removing "_App" first means a repeated call replaces the bridge rather than
				// adding a second one, and a false argument just turns it off.
				webview.removeJavascriptInterface("_App");
				if( Lua.toboolean(L, 4) ) {
					webview.addJavascriptInterface(new IJsInterface() {
						@Override
						@JavascriptInterface
						@android.annotation.TargetApi(17)
						public String call(final String value) throws UnsupportedEncodingException {
							// The page calls _App.call(value). The Lua handler runs through
							// ui.run_on_ui_thread_wait_result, and only a Lua string result is
							// passed back.
							byte[] res = ui.run_on_ui_thread_wait_result( ()->{
								long L = pre_call("js.interface.call");
								if (L != 0) {
									if (value == null) {
										Lua.pushnil(L);
									} else {
										Lua.pushstring(L, value);
									}
									if (ui.app.pcall(3, 1)) {
										if( Lua.type(L, -1) == Lua.TSTRING ) {
											byte[] buffer = Lua.tobuffer(L, -1);
											Lua.pop(L, 1);
											return buffer;
										}
										Lua.pop(L, 1);
									}
								}
								return null;
							});

							String res_string = null;
							if(res!=null) {
								// The bytes of the Lua string are decoded as UTF-8. Without a
								// string result the page gets null.
								res_string = new String(res, "UTF-8");
							}
							return res_string;
						}

					}, "_App");

				}
				break;
			case "events_flags":
				// Replaces the whole mask; no bit is merged with earlier values.
				events = Lua.tointeger(L, 4);
				break;
			case "visible":
				parent.setVisibility( View.VISIBLE);
				// The content view and the dialog are shown together. "invisible" keeps the layout
				// space and "gone" removes it; both hide the dialog.
				show();
				break;
			case "invisible":
				parent.setVisibility( View.INVISIBLE);
				hide();
				break;
			case "gone":
				parent.setVisibility( View.GONE );
				hide();
				break;
			case "on_cookiemanager":
				CookieManager cookiemanager = CookieManager.getInstance();
				// Calls the Lua function at index 4 with the CookieManager singleton as its only
				// argument.
				Lua.pushvalue(L, 4);
				Lua.pushjavaobject(L, cookiemanager);
				ui.app.pcall(1 , 0);
				Lua.gc(L, Lua.GCCOLLECT, 0);
				break;
			case "goback":
				// A true argument shows the back button; any other value removes it from layout.
				parent.findViewById( R.id.img_web_goback ).setVisibility( Lua.toboolean(L, 4) ? View.VISIBLE : View.GONE );
				break;
			case "on_webview":
				Lua.pushvalue(L, 4);
				Lua.pushjavaobject(L, webview);
				ui.app.pcall(1 , 0);
				Lua.gc(L, Lua.GCCOLLECT, 0);
				break;
			default:
				// Any other command string throws ui.app.not_imp.
				throw ui.app.not_imp;
		}

		return 0;
	}




	/**
	 * Clears the stack, then pushes the _G[0] dispatcher, "UiWebView" and the event name.
	 * Callers add their own arguments and call pcall with 2 plus that count. Returns 0 when there
	 * is no app, and nothing is pushed then.
	 */
	public long pre_call(String event) {
		if(ui.app==null) return 0;
		long L = ui.app.L;
		Lua.settop(L, 0);
		Lua.rawgeti(L , Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
		Lua.pushstring(L , "UiWebView");
		Lua.pushstring(L , event);
		return L;
	}



	/**
	 * The close button does not close the dialog here; it sends the Lua "close" event, and the Lua
	 * side decides.
	 */
	public void onClick(View view) {
		if( view.getId() == R.id.img_web_close ) {
			long l = pre_call("close");
			if( l != 0 ) {
				ui.app.pcall(2 , 0);
			}
		}
		if( view.getId() == R.id.img_web_goback ) {
			webview.goBack();
		}
	}






	@Override
	public void onViewAttachedToWindow(View view) {
		if( view.getId() == R.id.rl_web_container ) {
			// Posted so the parent has been laid out and its size is known. When attached, the
			// panel is centered at up to pxNoZoom(400) on each side.
			new Handler().post( ()->{
				ViewParent parent = view.getParent();
				if(parent!=null) {
					ViewGroup vg = (ViewGroup) parent;
					 android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) view.getLayoutParams();
					int def =ui.pxNoZoom (400);
					// Example: parent 1080x1920, pxNoZoom(400) = 800, giving an 800x800 panel with
					// leftMargin 140 and topMargin 560.
					int min = (vg.getHeight()<def? vg.getHeight() : def );
					lp.topMargin = (vg.getHeight() - min) / 2;
					lp.height = min;

					min = (vg.getWidth()<def? vg.getWidth() : def );
					lp.leftMargin = (vg.getWidth() - min) / 2;
					lp.width = min;
					view.setLayoutParams(lp);
				}
			});
		}
	}

	@Override
	public void onViewDetachedFromWindow(View view) {

	}
}
