package ti.dfusionmobile.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import ti.dfusionmobile.tiComponent;

/**
 * An app's Activity using the component: the layout receives the component's surface view, and
 * the scenario plays while the activity is shown.
 */
public class ExampleActivity extends Activity {

	public static final String SCENARIO = "example_scenario.xml";

	private tiComponent _component;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initialize gives the layout its own layout params: it comes before setContentView
		FrameLayout layout = new FrameLayout(this);
		_component = new tiComponent(this);
		_component.initialize(layout);
		setContentView(layout);
		_component.loadScenario(SCENARIO);
		_component.playScenario();
	}

	@Override
	protected void onResume() {
		super.onResume();
		_component.onResume();
	}

	@Override
	protected void onPause() {
		_component.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		_component.terminate();
		super.onDestroy();
	}
}
