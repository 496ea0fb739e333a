/*
 * Keeps one home-screen widget showing a live price for a precious metal, base metal or index.
 * Each run fires an async request through ServerApi, unless the config's update type or a
 * screen-off state rules it out. The ApiResponse callback maps the returned entity to MetalData
 * and caches it in DataStorage. It then fills the shared bid, ask, change, percent and date
 * fields, which updateWidgetView turns into RemoteViews. Network failures are retried by cloning
 * the call. Once retries run out, or on a bad response, handleError builds an offline view from
 * the cached data. Per-widget display choices come from SharedPreferences through getSavedData,
 * which runs again before each view is built.
 */
package dradavex.android.widget.communication;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TimerTask;

import dradavex.android.widget.DradavexWidget;
import dradavex.android.widget.R;
import dradavex.android.widget.communication.entity.BaseMetalEntity;
import dradavex.android.widget.communication.entity.IndexEntity;
import dradavex.android.widget.communication.entity.PreciousMetalEntity;
import dradavex.android.widget.communication.mapper.BaseMetalMapper;
import dradavex.android.widget.communication.mapper.IndexMapper;
import dradavex.android.widget.communication.mapper.PreciousMetalMapper;
import dradavex.android.widget.config.ConfigData;
import dradavex.android.widget.data.DataStorage;
import dradavex.android.widget.data.MetalData;
import dradavex.android.widget.tools.Constants;
import dradavex.android.widget.tools.CustomDateFormater;
import dradavex.android.widget.tools.Locales;
import dradavex.android.widget.tools.ScreenOnReceiver;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each instance serves one widget id. Its fields carry state from run to the async callbacks and
 * on to the view-building methods.
 */
public class UpdateTask extends TimerTask {

	// metalType: 341 = precious metals, 597 = base metals, 853 = oil/indices
	int appWidgetId, metalId, metalType, metalCurrency, metalUnit;
	Context context;
	/**
	 * Set by handleError and cleared only by a response whose item parsed. While it is set, run
	 * fetches even with the screen off, and needsUpdate() reports true.
	 */
	private boolean error;
	/**
	 * These hold the display choices for value, change and time zone. They are reloaded from
	 * preferences by getSavedData before each view build.
	 */
	private int valueID, changeID, timeZoneID;
	RemoteViews remoteViews;
	/**
	 * Set when a run skips fetching because the screen is off, and cleared by the next response
	 * that parses.
	 */
	private boolean needsUpdate;
	/**
	 * Filled by the response callback or by handleError and read by updateWidgetView. An empty
	 * string means there is nothing to show, and the matching label is then hidden.
	 */
	String bid = "", ask = "", change = "", percent = "", unprocessedDate = "";
	AppWidgetManager appWidgetManager;
	/**
	 * Counts how many times onFailure has re-enqueued the call. It is reset at the start of each
	 * fetch and in handleError.
	 */
	private int retries = 0;
	private static final int MAX_RETRIES = 5;
	private boolean firstExecution = true;

	public UpdateTask(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId, int metalId, int metalType, int metalCurrency,
			int metalUnit) {

		// Applies the app's chosen locale, so strings read later from resources come out in that
		// language.
		Locales.getInstance().changeLocale(context);

		this.appWidgetManager = appWidgetManager;
		this.appWidgetId = appWidgetId;
		this.metalId = metalId;
		this.metalType = metalType;
		this.metalCurrency = metalCurrency;
		this.metalUnit = metalUnit;
		this.context = context;

		// The stored values replace the metalType, metalCurrency and metalUnit just assigned. A
		// missing key falls back to precious metals with index 0, so the constructor arguments for
		// these three do not survive this call.
		getSavedData(this.context, appWidgetId);
	}

	public int getMetalId() {
		return metalId;
	}

	public int getAppWidgetId() {
		return appWidgetId;
	}

	/**
	 * True after a screen-off skip or after an error, so a caller can tell that the shown data is
	 * stale.
	 */
	public boolean needsUpdate() {
		return needsUpdate || error;
	}

	public int getMetalCurrency() {
		return metalCurrency;
	}

	public int getMetalUnit() {
		return metalUnit;
	}

	public int getMetalType() {
		return metalType;
	}

	@Override
	public void run() {

		// Config is refreshed first, so the update-type check below sees current settings.
		ConfigData.getInstance(context).getConfigFetcher()
				.updateConfigDataIfNecessary(context);

		// With update type 2, no request is made, and the widget shows the update-required view
		// instead.
		if (ConfigData.getInstance(context).getUpdateData().getUpdateType() == 2) {
			requiresUpdate(appWidgetId);
		} else if (!ScreenOnReceiver.isScreenOn() && !error) {
			needsUpdate = true;
		} else {
			// Each run starts with a full retry budget of MAX_RETRIES.
			retries = 0;
			updateValuesRequest(metalId);
		}
	}

	private void updateWidgetView() {

		Locales.getInstance().changeLocale(context);

		Resources res = context.getResources();
		String names[] = null;
		if (metalType == Constants.TYPE_PRECIOUS_METALS) {
			names = context.getResources().getStringArray(R.array.metals_array);
		} else if (metalType == Constants.TYPE_BASE_METALS) {
			names = context.getResources().getStringArray(
					R.array.base_metals_array);
		} else {
			names = context.getResources().getStringArray(
					R.array.oil_indices_array);
		}

		// On error, remoteViews already holds the clean layout with the no-connection label built
		// by handleError. A new layout is chosen only after a successful response.
		if (!error) {

			// change must be a number string here. It comes from a successful response, because
			// the error path sets error before it reaches this method.
			if (Double.parseDouble(change) == 0) {
				remoteViews = new RemoteViews(context.getPackageName(),
						R.layout.main);
				remoteViews.setTextViewText(R.id.change_label,
						res.getString(R.string.change_label));
				remoteViews
						.setOnClickPendingIntent(
								R.id.click_catcher,
								DradavexWidget.getClickPendingIntent(context,
										appWidgetId));
				remoteViews.setTextColor(R.id.changeTextView, Color.BLACK);
				remoteViews.setTextColor(R.id.percentTextView, Color.BLACK);
			} else if (Double.parseDouble(change) > 0) {
				if (!change.contains("+")) {
					change = "+" + change;
				}

				if (!percent.contains("+")) {
					percent = "+" + percent;
				}

				// Outside Chinese locales a rise uses main_up. For Chinese locales the mapping is
				// swapped: a rise gets main_down and the color values used for a fall elsewhere.
				if (!isChinese()) {
					remoteViews = new RemoteViews(context.getPackageName(),
							R.layout.main_up);
					remoteViews.setTextViewText(R.id.change_label,
							res.getString(R.string.change_label));
					remoteViews
							.setOnClickPendingIntent(
									R.id.click_catcher,
									DradavexWidget.getClickPendingIntent(context,
											appWidgetId));
					remoteViews.setTextColor(R.id.changeTextView, 0xff045E04);
					remoteViews.setTextColor(R.id.percentTextView, 0xff045E04);
				} else {
					remoteViews = new RemoteViews(context.getPackageName(),
							R.layout.main_down);
					remoteViews.setTextViewText(R.id.change_label,
							res.getString(R.string.change_label));
					remoteViews
							.setOnClickPendingIntent(
									R.id.click_catcher,
									DradavexWidget.getClickPendingIntent(context,
											appWidgetId));
					remoteViews.setTextColor(R.id.changeTextView, 0xffA30C28);
					remoteViews.setTextColor(R.id.percentTextView, 0xffA30C28);
				}
			} else if (Double.parseDouble(change) < 0) {
				if (!isChinese()) {
					remoteViews = new RemoteViews(context.getPackageName(),
							R.layout.main_down);
					remoteViews.setTextViewText(R.id.change_label,
							res.getString(R.string.change_label));
					remoteViews
							.setOnClickPendingIntent(
									R.id.click_catcher,
									DradavexWidget.getClickPendingIntent(context,
											appWidgetId));
					remoteViews.setTextColor(R.id.changeTextView, 0xffA30C28);
					remoteViews.setTextColor(R.id.percentTextView, 0xffA30C28);

				} else {
					remoteViews = new RemoteViews(context.getPackageName(),
							R.layout.main_up);
					remoteViews.setTextViewText(R.id.change_label,
							res.getString(R.string.change_label));
					remoteViews
							.setOnClickPendingIntent(
									R.id.click_catcher,
									DradavexWidget.getClickPendingIntent(context,
											appWidgetId));
					remoteViews.setTextColor(R.id.changeTextView, 0xff045E04);
					remoteViews.setTextColor(R.id.percentTextView, 0xff045E04);
				}
			}
		}

		remoteViews.setTextViewText(R.id.metalTextView, names[metalId]);
		// Reread here so that display settings changed since the last run take effect in this
		// build.
		getSavedData(context, appWidgetId);

		// timeZoneID 2 selects GMT, 1 selects New York, and any other value keeps the device
		// default. The id is also passed to the formatter.
		TimeZone timeZone = TimeZone.getDefault();
		if (timeZoneID == 2) {
			timeZone = TimeZone.getTimeZone("GMT");
		} else if (timeZoneID == 1) {
			timeZone = TimeZone.getTimeZone("America/New_York");
		}

		// Date and time are written only when a date is known. Otherwise those views keep whatever
		// the layout holds.
		if (!unprocessedDate.equals("")) {
			remoteViews.setTextViewText(
					R.id.dateTextView,
					CustomDateFormater.formatDate(context, unprocessedDate,
							timeZone, timeZoneID));
			remoteViews.setTextViewText(
					R.id.timeTextView,
					CustomDateFormater.formatTime(context, unprocessedDate,
							timeZone, timeZoneID));
		}
		remoteViews.setTextViewText(R.id.bidTextView, bid);
		remoteViews.setTextViewText(R.id.askTextView, ask);

		// For indices, entry 0 is labelled as a price and every other entry as a value. Both metal
		// types use the bid label.
		if (metalType == Constants.TYPE_INDICES) {
			if (metalId == 0) {
				remoteViews.setTextViewText(R.id.bid_label,
						context.getString(R.string.price_label));
			} else {
				remoteViews.setTextViewText(R.id.bid_label,
						context.getString(R.string.value_label));
			}
		} else {
			remoteViews.setTextViewText(R.id.bid_label,
					context.getString(R.string.bid_label));
		}
		remoteViews.setTextViewText(R.id.ask_label,
				res.getString(R.string.ask_label));

		// An empty value hides its label. For example, valueID 0 leaves ask as "", so the ask
		// label disappears.
		if (bid.equals("")) {
			remoteViews.setViewVisibility(R.id.bid_label, View.INVISIBLE);
		} else {
			remoteViews.setViewVisibility(R.id.bid_label, View.VISIBLE);
		}

		if (ask.equals("")) {
			remoteViews.setViewVisibility(R.id.ask_label, View.INVISIBLE);
		} else {
			remoteViews.setViewVisibility(R.id.ask_label, View.VISIBLE);
		}

		// Stays visible in every state, because on error it carries the no-connection text.
		remoteViews.setViewVisibility(R.id.change_label, View.VISIBLE);
		// changeID: 2 = change and percentage, 0 = change only, 1 = percentage only
		if (changeID == 2) {
			remoteViews.setTextViewText(R.id.changeTextView, change);
			if (!percent.equals("")) {
				// With change "+1.2" and percent "+0.5", the two views read "+1.2" and " (+0.5)".
				remoteViews.setTextViewText(R.id.percentTextView, " ("
						+ percent + ")");
			} else {
				remoteViews.setTextViewText(R.id.percentTextView, "");
			}
		} else if (changeID == 0) {
			remoteViews.setTextViewText(R.id.changeTextView, change);
			remoteViews.setTextViewText(R.id.percentTextView, "");

		} else if (changeID == 1) {
			// Percentage-only shows percent without parentheses. A changeID outside 0 to 2 sets
			// neither view.
			remoteViews.setTextViewText(R.id.changeTextView, "");
			remoteViews.setTextViewText(R.id.percentTextView, percent);
		}

		// Type 853 shows no flag or unit. Base metals always use the first flag, while precious
		// metals use the flag of the chosen currency. An error with nothing cached keeps them
		// hidden, as handleError set them.
		if (metalType != Constants.TYPE_INDICES && !(error && unprocessedDate.equals(""))) {
			remoteViews.setViewVisibility(R.id.flagImage, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.unitLabel, View.VISIBLE);
			if (metalType == Constants.TYPE_PRECIOUS_METALS) {
				// The unit label is indexed by metalUnit and the flag by metalCurrency. Both must
				// be within their arrays.
				remoteViews.setTextViewText(
						R.id.unitLabel,
						context.getResources().getStringArray(
								R.array.measure_unit_prec_metals)[metalUnit]);
				remoteViews.setBitmap(
						R.id.flagImage,
						"setImageBitmap",
						BitmapFactory.decodeResource(context.getResources(),
								Constants.FLAGS[metalCurrency]));

			} else if (metalType == Constants.TYPE_BASE_METALS) {
				remoteViews.setTextViewText(
						R.id.unitLabel,
						context.getResources().getStringArray(
								R.array.measure_unit_base_metals)[metalUnit]);
				remoteViews.setBitmap(R.id.flagImage, "setImageBitmap",
						BitmapFactory.decodeResource(context.getResources(),
								Constants.FLAGS[0]));
			}
		}
		// Set again after all branches, so the click target applies to whichever layout
		// remoteViews now holds, including the one from handleError.
		remoteViews.setOnClickPendingIntent(R.id.click_catcher,
				DradavexWidget.getClickPendingIntent(context, appWidgetId));

		if (firstExecution) {
			// Dummy data to force refresh
			RemoteViews cleanRemoteViews = new RemoteViews(
					context.getPackageName(), R.layout.main_clean);
			appWidgetManager.updateAppWidget(appWidgetId, cleanRemoteViews);
			firstExecution = false;
		}

		// On the first run, this replaces the clean layout pushed just above.
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

	private void getSavedData(Context context, int appWidgetId) {
		// Keys get the widget id appended, so widget 42 reads "change_display42". Missing keys
		// give 0, except the type, which falls back to precious metals.
		SharedPreferences sp = context.getSharedPreferences(
				"dradavex.android.widget.DradavexWidgetProvider", Context.MODE_PRIVATE);

		valueID = sp.getInt("value_display" + appWidgetId, 0);
		changeID = sp.getInt("change_display" + appWidgetId, 0);
		timeZoneID = sp.getInt("time_zone" + appWidgetId, 0);
		metalType = sp.getInt("metal_type" + appWidgetId, Constants.TYPE_PRECIOUS_METALS);
		metalCurrency = sp.getInt("currency" + appWidgetId, 0);
		metalUnit = sp.getInt("unit_measure" + appWidgetId, 0);
	}

	private void updateValuesRequest(int id) {

		try {
			// Having no connection is raised as IOException so it shares the catch path. The
			// offline view is shown at once, with no request and no retries.
			if (!isConnectedToNetwork(context)) {
				throw new IOException();
			}

			ServerApi serverApi = ServerClient.INSTANCE.getServerApi();

			// Codes come from arrays indexed by id, currency and unit. The ApiResponse type
			// argument matches the entity each endpoint returns.
			if (metalType == Constants.TYPE_PRECIOUS_METALS) {
				serverApi
						.getPreciousMetal(Constants.PRECIOUS_METALS_CODES[id],
								Constants.PRECIOUS_CURRENCY_CODES[metalCurrency],
								Constants.PRECIOUS_UNIT_CODES[metalUnit])
						.enqueue(new ApiResponse<PreciousMetalEntity>());
			} else if (metalType == Constants.TYPE_BASE_METALS) {
				serverApi
						.getBaseMetal(Constants.BASE_METALS_CODES[id],
								Constants.BASE_UNIT_CODES[metalUnit])
						.enqueue(new ApiResponse<BaseMetalEntity>());
			} else if (metalType == Constants.TYPE_INDICES) {
				serverApi.getIndex(Constants.INDICES_CODES[id]).enqueue(
						new ApiResponse<IndexEntity>());
			} else {
				// An unknown type is caught below and ends in the offline view instead of
				// propagating.
				throw new IllegalArgumentException("invalid metal type: "
						+ metalType);
			}

		} catch (IOException | IllegalArgumentException e) {
			handleError();
			e.printStackTrace();
		}
	}

	/**
	 * Any exception while querying the service counts as not connected, as does a missing active
	 * network.
	 */
	private boolean isConnectedToNetwork(Context context) {
		boolean connected = false;
		try {
			ConnectivityManager conMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conMgr.getActiveNetworkInfo() != null
					&& conMgr.getActiveNetworkInfo().isConnected()) {
				connected = true;
			}
		} catch (Exception e) {
			connected = false;
			e.printStackTrace();
		}
		return connected;
	}

	/**
	 * Builds the offline view from the last cached values for this type, id, unit and currency.
	 * The change fields are always cleared, and the label reads no connection. updateWidgetView
	 * then fills in the values and pushes the view to the widget.
	 */
	private void handleError() {
		// The settings are reloaded so the cached values below follow the current value display
		// choice.
		retries = 0;

		getSavedData(context, appWidgetId);
		error = true;

		// The key combines type, id, unit and currency, so the same metal in another unit or
		// currency is cached separately.
		MetalData metalData = DataStorage.getMetalData(DataStorage.getStorageKey(
				metalType, metalId, metalUnit, metalCurrency));
		if (metalData != null) {
			unprocessedDate = metalData.getUnprocessedDate();
			// valueID: 2 = bid and ask, 0 = bid only, 1 = ask only
			if (valueID == 2) {
				bid = metalData.getBid();
				ask = metalData.getAsk();
			} else if (valueID == 0) {
				bid = metalData.getBid();
				ask = "";
			} else if (valueID == 1) {
				bid = "";
				ask = metalData.getAsk();
			}
		} else {
			unprocessedDate = "";
			bid = "";
			ask = "";
		}
		change = "";
		percent = "";

		Locales.getInstance().changeLocale(context);

		Resources res = context.getResources();
		remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.main_clean);
		// With no cache, flag and unit stay hidden. updateWidgetView keeps them hidden because
		// error is set and unprocessedDate is empty.
		if (metalData == null) {
			remoteViews.setViewVisibility(R.id.flagImage, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.unitLabel, View.INVISIBLE);

		} else if (metalType != Constants.TYPE_INDICES) {
			remoteViews.setViewVisibility(R.id.flagImage, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.unitLabel, View.VISIBLE);
		}

		if (metalType == Constants.TYPE_INDICES) {
			if (metalId == 0) {
				remoteViews.setTextViewText(R.id.bid_label,
						context.getString(R.string.price_label));
			} else {
				remoteViews.setTextViewText(R.id.bid_label,
						context.getString(R.string.value_label));
			}
		} else {
			remoteViews.setTextViewText(R.id.bid_label,
					context.getString(R.string.bid_label));
		}
		remoteViews.setTextViewText(R.id.ask_label,
				res.getString(R.string.ask_label));

		remoteViews.setOnClickPendingIntent(R.id.click_catcher,
				DradavexWidget.getClickPendingIntent(context, appWidgetId));

		remoteViews.setViewVisibility(R.id.change_label, View.VISIBLE);
		remoteViews.setTextViewText(R.id.change_label,
				res.getString(R.string.no_connection));
		remoteViews.setTextColor(R.id.changeTextView, Color.BLACK);
		remoteViews.setTextColor(R.id.percentTextView, Color.BLACK);
		// With error already true, updateWidgetView skips layout selection and fills in this view.
		updateWidgetView();
	}

	/**
	 * One instance is created per fetch and re-enqueued on retries. The retry count lives in the
	 * outer task, not here.
	 */
	private class ApiResponse<T> implements Callback<T> {

		@Override
		public void onResponse(Call<T> call, Response<T> response) {

			// An HTTP error status or an empty body goes straight to the offline view, without
			// retrying.
			if (!response.isSuccessful() || response.body() == null) {
				handleError();
				return;
			}

			T body = response.body();

			// Dispatches on the body's runtime type. Each mapper gets the code from the same array
			// the request used. If getItem() is null, nothing is updated, and error and
			// needsUpdate keep their values.
			if (body instanceof PreciousMetalEntity) {
				if (((PreciousMetalEntity) body).getItem() != null) {
					MetalData metalData = new PreciousMetalMapper(
							Constants.PRECIOUS_METALS_CODES[metalId])
							.transformToDomain((PreciousMetalEntity) body);
					unprocessedDate = metalData.getUnprocessedDate();
					if (valueID == 2) {
						bid = metalData.getBid();
						ask = metalData.getAsk();
					} else if (valueID == 0) {
						bid = metalData.getBid();
						ask = "";
					} else if (valueID == 1) {
						bid = "";
						ask = metalData.getAsk();
					}
					change = metalData.getChange();
					percent = metalData.getPercentChange();

					// Cached before the view is built, so a later error can show these values.
					DataStorage.putMetalData(DataStorage.getStorageKey(metalType,
							metalId, metalUnit, metalCurrency), metalData);
					// Cleared before updateWidgetView, so a rising or falling layout is chosen
					// instead of the error view.
					error = false;
					needsUpdate = false;
					updateWidgetView();
				}
			} else if (body instanceof BaseMetalEntity) {
				if (((BaseMetalEntity) body).getItem() != null) {
					MetalData metalData = new BaseMetalMapper(
							Constants.BASE_METALS_CODES[metalId])
							.transformToDomain((BaseMetalEntity) body);
					unprocessedDate = metalData.getUnprocessedDate();
					if (valueID == 2) {
						bid = metalData.getBid();
						ask = metalData.getAsk();
					} else if (valueID == 0) {
						bid = metalData.getBid();
						ask = "";
					} else if (valueID == 1) {
						bid = "";
						ask = metalData.getAsk();
					}
					change = metalData.getChange();
					percent = metalData.getPercentChange();

					DataStorage.putMetalData(DataStorage.getStorageKey(metalType,
							metalId, metalUnit, metalCurrency), metalData);
					error = false;
					needsUpdate = false;
					updateWidgetView();
				}
			} else if (body instanceof IndexEntity) {
				if (((IndexEntity) body).getItem() != null) {
					MetalData metalData = new IndexMapper(
							Constants.INDICES_CODES[metalId])
							.transformToDomain((IndexEntity) body);
					unprocessedDate = metalData.getUnprocessedDate();
					// Indices set only bid, whatever valueID says. ask is always "", so its label
					// is hidden.
					bid = metalData.getBid();
					ask = "";
					change = metalData.getChange();
					percent = metalData.getPercentChange();

					DataStorage.putMetalData(DataStorage.getStorageKey(metalType,
							metalId, metalUnit, metalCurrency), metalData);
					error = false;
					needsUpdate = false;
					updateWidgetView();
				}
			} else {
				handleError();
			}
		}

		@Override
		public void onFailure(Call<T> call, Throwable t) {

			// Only transport failures are retried. A Retrofit Call cannot be enqueued twice, so a
			// clone is sent. With MAX_RETRIES at 5, up to six attempts are made before
			// handleError.
			if (retries < MAX_RETRIES) {
				retries++;
				call.clone().enqueue(this);
			} else {
				handleError();
				t.printStackTrace();
			}
		}
	}

	private boolean isChinese() {
		Locale currentLocale = Locales.getInstance().getLocale(context);
		// Locale.equals needs an exact match with zh_TW or zh_CN. Other Chinese locales, such as
		// plain "zh", return false.
		return currentLocale.equals(Locale.TRADITIONAL_CHINESE)
				|| currentLocale.equals(Locale.SIMPLIFIED_CHINESE);
	}

	/**
	 * Pushes a placeholder that shows only the instrument name, with the update-required text in
	 * the change label. Values, labels, flag and unit are all cleared or hidden. Neither the cache
	 * nor the error flags are touched.
	 */
	private void requiresUpdate(final int appWidgetId) {

		AppWidgetManager manager = AppWidgetManager.getInstance(context);

		Locales.getInstance().changeLocale(context);

		Resources res = context.getResources();
		String names[] = null;
		if (metalType == Constants.TYPE_PRECIOUS_METALS) {
			names = context.getResources().getStringArray(R.array.metals_array);
		} else if (metalType == Constants.TYPE_BASE_METALS) {
			names = context.getResources().getStringArray(
					R.array.base_metals_array);
		} else {
			names = context.getResources().getStringArray(
					R.array.oil_indices_array);
		}

		remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.main_clean);
		remoteViews.setOnClickPendingIntent(R.id.click_catcher,
				DradavexWidget.getClickPendingIntent(context, appWidgetId));
		remoteViews.setTextViewText(R.id.metalTextView, names[metalId]);
		remoteViews.setTextViewText(R.id.bidTextView, "");
		remoteViews.setTextViewText(R.id.askTextView, "");

		if (metalType == Constants.TYPE_INDICES) {
			if (metalId == 0) {
				remoteViews.setTextViewText(R.id.bid_label,
						context.getString(R.string.price_label));
			} else {
				remoteViews.setTextViewText(R.id.bid_label,
						context.getString(R.string.value_label));
			}
		} else {
			remoteViews.setTextViewText(R.id.bid_label,
					context.getString(R.string.bid_label));
		}
		remoteViews.setTextViewText(R.id.ask_label,
				context.getString(R.string.ask_label));
		remoteViews.setViewVisibility(R.id.bid_label, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.ask_label, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.flagImage, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.unitLabel, View.INVISIBLE);

		remoteViews.setTextViewText(R.id.timeTextView, "");
		remoteViews.setTextViewText(R.id.dateTextView, "");
		remoteViews.setTextViewText(R.id.percentTextView, "");
		remoteViews.setTextViewText(R.id.changeTextView, "");
		remoteViews.setTextViewText(R.id.change_label,
				res.getString(R.string.update_required));

		// Uses its own AppWidgetManager from the context, not the field passed to the constructor.
		manager.updateAppWidget(appWidgetId, remoteViews);
	}
}
