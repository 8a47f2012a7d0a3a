package hci.servlet.filter;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter ALL URLs to provide an easy place to filter out URLs that would be handled by a smart client's
 * JavaScript to allow HTML 5 Push State.
 * Requests whose servlet path matches none of the pass-through patterns are forwarded to the push state's
 * target (index.html by default).
 */
@WebFilter(urlPatterns = "/*", filterName = "HTML5PushStateFilter",
    description = "Filter ALL URLs to allow certain patterns to pass-throough to handle HTML 5 Push State.")
public class HTML5PushStateFilter implements Filter {
  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  final static String DEFAULT_PUSH_STATE_TARGET = "/index.html";

  final static String[] DEFAULT_PUSH_STATE_PASS_THROUGH_PATTERNS = new String[] {
      "/api", "/css", "/resources", "/images", "/img", "/assets", ".js", ".ttf", ".eot", ".woff", ".svg", ".woff2", "favicon.ico", ".css"
  };

  /** Entry for this in web.xml to configure the pass through patterns (a comma separated list). */
  final static String CONTEXT_PARAM_KEY_PUSH_STATE_PASS_THROUGH_PATTERNS = "html5-push-state-filter-pass-through-patterns";

  final static String CONTEXT_PARAM_VALUE_DELIMITER = ",";

  /** Entry for this in web.xml to configure the push state target, otherwise {@link #DEFAULT_PUSH_STATE_TARGET} will be used. */
  final static String CONTEXT_PARAM_KEY_PUSH_STATE_TARGET = "html5-push-state-filter-target";

  private FilterConfig filterConfig;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    this.filterConfig = filterConfig;
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    // A non-HTTP request is dropped here without reaching the rest of the chain.
    if (!(request instanceof HttpServletRequest)) {
      return; // got a request that is not HTTP
    }

    HttpServletRequest req = (HttpServletRequest) request;

    LOG.debug("Filtering request for path: " + req.getServletPath());

    if (shouldPassThrough(req)) {
      chain.doFilter(request, response);
    } else {
      LOG.debug("Pushing to: " + getPushStateTarget());
      // A @WebFilter with no dispatcherTypes runs only for REQUEST dispatches, so this forward
      // does not re-enter the filter even though the target matches no pattern.
      req.getRequestDispatcher(getPushStateTarget()).forward(request, response);
    }
  }

  /**
   * A non-empty configured list replaces the defaults entirely. Context parameters are re-read on
   * every call.
   */
  List<String> getPassThroughPatterns() {
    String contextParamPassThroughPattern = getContextParam(CONTEXT_PARAM_KEY_PUSH_STATE_PASS_THROUGH_PATTERNS);

    if (null != contextParamPassThroughPattern && !contextParamPassThroughPattern.isEmpty()) {
      LOG.debug("Using configured pass-through patterns: [" + contextParamPassThroughPattern + "]");
      // Entries are trimmed, and empty ones are skipped, as an empty pattern would match every path.
      return Arrays.stream(contextParamPassThroughPattern.split(CONTEXT_PARAM_VALUE_DELIMITER))
          .map(String::trim).filter(pattern -> !pattern.isEmpty()).collect(Collectors.toList());
    } else {
      LOG.debug("Using default pass-through patterns.");
      return Arrays.asList(DEFAULT_PUSH_STATE_PASS_THROUGH_PATTERNS);
    }
  }

  String getPushStateTarget() {
    String contextParamPushStateTarget = getContextParam(CONTEXT_PARAM_KEY_PUSH_STATE_TARGET);

    if (null != contextParamPushStateTarget && !contextParamPushStateTarget.isEmpty()) {
      LOG.debug("Using configured push state target: [" + contextParamPushStateTarget + "]");
      return contextParamPushStateTarget;
    } else {
      LOG.debug("Using default push state target.");
      return DEFAULT_PUSH_STATE_TARGET;
    }
  }

  /**
   * This depends on init having stored filterConfig first.
   */
  private String getContextParam(final String contextParamKey) {
    return filterConfig.getServletContext().getInitParameter(contextParamKey);
  }

  /**
   * The first matching pattern returns true, so the pattern order only changes which match is
   * logged.
   */
  boolean shouldPassThrough(final HttpServletRequest request) {
    for (String pattern : getPassThroughPatterns()) {
      // Matching is by substring anywhere in the servlet path, not by prefix, so "/api" also
      // matches "/apiary" and ".js" also matches "/data.json".
      if (request.getServletPath().contains(pattern)) {
        LOG.debug("Path: [" + request.getServletPath() + "] allowed to pass-through, matched: [" + pattern + "]");
        return true;
      }
    }

    LOG.debug("Path: [" + request.getServletPath() +"] not permitted to pass-through.");
    return false;
  }

  @Override
  public void destroy() {
    // noop.
  }
}
