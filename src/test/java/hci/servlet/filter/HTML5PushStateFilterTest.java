/*
 * Unit tests for HTML5PushStateFilter that pass each mocked request through doFilter and check
 * whether it is forwarded to a single-page target or handed on down the filter chain. setUp
 * initialises the filter with a mocked context. setContextParams stubs that context's pass-through
 * patterns and target, and it is called after init, so these tests expect the filter to read the
 * parameters while filtering.
 */
package hci.servlet.filter;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Test;

public class HTML5PushStateFilterTest {
  private final ServletContext context = mock(ServletContext.class);
  private final ServletResponse response = mock(ServletResponse.class);
  /**
   * Shared by every mocked request, so a forward is told apart by the arguments passed to forward.
   */
  private final RequestDispatcher dispatcher = mock(RequestDispatcher.class);
  private final HTML5PushStateFilter filter = new HTML5PushStateFilter();

  @Before
  public void setUp() throws Exception {
    FilterConfig config = mock(FilterConfig.class);
    when(config.getServletContext()).thenReturn(context);
    filter.init(config);
  }

  private void setContextParams(String patterns, String target) {
    when(context.getInitParameter(HTML5PushStateFilter.CONTEXT_PARAM_KEY_PUSH_STATE_PASS_THROUGH_PATTERNS)).thenReturn(patterns);
    when(context.getInitParameter(HTML5PushStateFilter.CONTEXT_PARAM_KEY_PUSH_STATE_TARGET)).thenReturn(target);
  }

  private HttpServletRequest request(String servletPath) {
    HttpServletRequest request = mock(HttpServletRequest.class);
    when(request.getServletPath()).thenReturn(servletPath);
    // Any path returns the same dispatcher; the exact target is checked separately by verify in
    // assertForwarded.
    when(request.getRequestDispatcher(anyString())).thenReturn(dispatcher);
    return request;
  }

  private void assertForwarded(String servletPath, String target) throws Exception {
    HttpServletRequest request = request(servletPath);
    FilterChain chain = mock(FilterChain.class);
    filter.doFilter(request, response, chain);
    verify(request).getRequestDispatcher(target);
    verify(dispatcher).forward(request, response);
    // A forwarded request must not also continue down the chain.
    verify(chain, never()).doFilter(request, response);
  }

  private void assertPassedThrough(String servletPath) throws Exception {
    HttpServletRequest request = request(servletPath);
    FilterChain chain = mock(FilterChain.class);
    filter.doFilter(request, response, chain);
    verify(chain).doFilter(request, response);
    // A passed-through request must never look up a dispatcher at all.
    verify(request, never()).getRequestDispatcher(anyString());
  }

  @Test
  public void deepLinkIsForwardedToIndexHtml() throws Exception {
    assertForwarded("/users/42", "/index.html");
  }

  @Test
  public void defaultPatternsPassThroughTheChain() throws Exception {
    assertPassedThrough("/api/users");
    assertPassedThrough("/app.js");
  }

  @Test
  public void contextParamsReplacePatternsAndTarget() throws Exception {
    // Configured patterns replace the defaults rather than adding to them, so "/api/users" is
    // forwarded once only "/data" and ".png" are set.
    setContextParams("/data,.png", "/app.html");
    assertPassedThrough("/data/list");
    assertForwarded("/api/users", "/app.html");
  }

  @Test
  public void configuredPatternsAreTrimmedAndEmptyEntriesSkipped() throws Exception {
    // " .png" must be trimmed to match "/logo.png", and a null target falls back to "/index.html".
    setContextParams("/data, .png", null);
    assertPassedThrough("/logo.png");
    // Restubbing overrides the earlier values; the empty entry between commas must not turn
    // "/users/42" into a pass-through.
    setContextParams("/data,,/img", null);
    assertForwarded("/users/42", "/index.html");
  }

  @Test
  public void emptyContextParamsGiveTheDefaults() throws Exception {
    // Empty strings behave the same as unset parameters.
    setContextParams("", "");
    assertPassedThrough("/api/users");
    assertForwarded("/users/42", "/index.html");
  }
}
