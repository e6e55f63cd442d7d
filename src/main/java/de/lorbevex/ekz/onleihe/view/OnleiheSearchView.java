/*
 * Replaces the search field's editor-action handling so that any editor action, not just search,
 * submits the current text to the query listener. The listener is kept in a field as well as
 * passed to the superclass because submitQuery calls it directly. When no listener is set or it
 * returns false, the soft keyboard is hidden.
 */
package de.lorbevex.ekz.onleihe.view;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;

/**
 * Search view that submits the query on every editor action and hides the
 * keyboard unless the query text listener handled the submit.
 */
public class OnleiheSearchView extends SearchView {

  private EditText searchEditText;
  /**
   * Every editor action is reported as handled, whatever its action id.
   */
  private TextView.OnEditorActionListener editorActionListener = (v,
                       actionId, event) -> OnleiheSearchView.this.onEditorAction(v, actionId, event);
  private SearchView.OnQueryTextListener queryTextListener;

  private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    submitQuery();
    return true;
  }

  public OnleiheSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public OnleiheSearchView(Context context) {
    this(context, null);
  }

  public OnleiheSearchView(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.searchViewStyle);
  }

  private void init() {
    // Looks up the inner text field of the SearchView layout; if it is absent, editor actions keep
    // their default handling.
    searchEditText = (EditText) findViewById(R.id.search_src_text);
    if (searchEditText != null) {
      searchEditText.setOnEditorActionListener(editorActionListener);
    }
  }

  @Override
  public void setOnQueryTextListener(SearchView.OnQueryTextListener listener) {
    queryTextListener = listener;
    super.setOnQueryTextListener(listener);
  }

  private void submitQuery() {
    CharSequence query = searchEditText.getText();
    // A true result means the listener handled the submit, so the keyboard is left as it is.
    if (queryTextListener == null || !queryTextListener
      .onQueryTextSubmit(query.toString())) {
      final InputMethodManager imm = (InputMethodManager) getContext().
        getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
      }
    }
  }

}
