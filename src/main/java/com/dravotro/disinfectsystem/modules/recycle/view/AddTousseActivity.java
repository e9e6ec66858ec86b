/*
 * Lets the user search tousse definitions by typed text and pick one. The search button posts a
 * JSON request to the service. The response listener fills the list or reports failure, and both
 * response paths call onRequestComplete with the same tag object passed when the request was
 * added. Tapping a result returns its name and id to the calling activity as a RESULT_OK intent
 * and finishes. The cancel button goes through a confirmation helper instead of finishing
 * directly.
 */
package com.dravotro.disinfectsystem.modules.recycle.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.recycle.model.DefineTousse;
import com.dravotro.disinfectsystem.modules.recycle.model.SearchTousseResponse;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.JsonObject;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 功能：添加器包
 * 
 * 
 */
public class AddTousseActivity extends CommonActivity {

	private EditText editTextAddTousseInput;

	private QuickAdapter<DefineTousse> defineTousseAdapter;
	/**
	 * Tag object passed to addRequestIfNotExist and onRequestComplete, linking a search request to
	 * its completion calls.
	 */
	private Object searchTagObject = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recycling_add_tousse);
		Helper.initCommonView(this, app.getLoginInfo(), app.getString(R.string.addTousse), _btnCancleOnClickListener,
				null, null);

		editTextAddTousseInput = (EditText) findViewById(R.id.recyclingAddTousse_ed_addTousseInput);
		Button btnSearch = (Button) findViewById(R.id.recyclingAddTousse_btn_search);
		btnSearch.setOnClickListener(_btnSearchOnClickListener);

		initListView();
	}

	private void initListView() {
		ListView listView = (ListView) findViewById(R.id.recyclingAddTousse_listView_defineTousse);

		defineTousseAdapter = new QuickAdapter<DefineTousse>(this, R.layout.item_recycling_add_tousse_define_tousses) {

			@Override
			protected void convert(BaseAdapterHelper helper, DefineTousse item) {
				helper.setText(R.id.recyclingAddTousse_tv_defineTousseName, item.getName());
			}

		};
		listView.setAdapter(defineTousseAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DefineTousse item = (DefineTousse) parent.getItemAtPosition(position);
				Intent intent = new Intent();
				// Result extras: "tousseName" holds the definition name and "defineId" its id, and
				// the caller must read them under these keys.
				intent.putExtra("tousseName", item.getName());// 器包列表对应的器包名称
				intent.putExtra("defineId", item.getId());// 器包列表对应的器包ID
				AddTousseActivity.this.setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			app.disableViewAWhile(v, 1000L);
			Helper.confirmFinishActivity(AddTousseActivity.this, 0);
		}
	};

	private View.OnClickListener _btnSearchOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String input = editTextAddTousseInput.getText().toString().trim();

			// A blank or whitespace-only entry sends no request.
			if (StringUtils.isNotEmpty(input)) {
				JsonObject param = new JsonObject();
				// The input is trimmed first, so leading or trailing spaces never reach the
				// search.
				param.addProperty("action", "getSearchTousse");
				param.addProperty("spell", input);

				String url = app.buildServiceUrl("/invoke/");

				JsonDataRequest<SearchTousseResponse> request = new JsonDataRequest<SearchTousseResponse>(
						Request.Method.POST, url, app.buildJsonParams(param), null, SearchTousseResponse.class,
						listener, errorListener);

				request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
				// Tagging with the activity lets Volley cancel this request by tag through the
				// request queue.
				request.setTag(AddTousseActivity.this);
				addRequestIfNotExist(request, "正在检索...", searchTagObject);
			}
		}
	};

	private Response.Listener<SearchTousseResponse> listener = new Response.Listener<SearchTousseResponse>() {
		@Override
		public void onResponse(SearchTousseResponse response) {
			onRequestComplete(searchTagObject);

			// A successful response with a null data array falls to the failure branch below.
			if (response.success && response.data != null) {
				if (ArrayUtils.isEmpty(response.data)) {
					app.showAndSpeakMessage(app.getString(R.string.searchToussesEmpty), 0);
				}
				// An empty result still replaces the list, so earlier results are cleared after
				// the empty-result message.
				defineTousseAdapter.replaceAll(Arrays.asList(response.data));
			} else {
				String errorMsg = app.getString(R.string.searchToussesFailed);
				// The server message, when present, is appended to the local failure text.
				if (response.message() != null) {
					errorMsg += response.message();
				}
				app.showAndSpeakMessage(errorMsg, 1);
				Log.e(getClass().getName(), errorMsg);
			}
		}
	};

	final Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Network failures release the search tag too, as the success listener does.
			onRequestComplete(searchTagObject);
			showAndSpeakMessage(app.getString(R.string.netWorkAccessFailed));
			Log.e(getClass().getName(), "Webservice调用失败: ", error);
		}
	};
}
