/*
 * Shows the income rules page in a WebView, loaded from the address held by the income_rule
 * request method. The back button closes the screen.
 */
package com.peltavia.doctor.mine;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.util.HttpInterface;

/**
 * @Description: 收入规则，显示服务器上的规则页面
 */
public class ClauseActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clause);
		findViewById(R.id.clause_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView web = (WebView) findViewById(R.id.clause_web);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// an external browser.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(HttpInterface.RequestMethod.income_rule.getMethod());
	}
}
