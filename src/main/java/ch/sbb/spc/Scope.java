package ch.sbb.spc;

import java.util.ArrayList;
import java.util.List;

/**
 * The Scope represents the scope of a request.
 */
public class Scope {

  /**
   * List containing the scopes.
   */
  private List<ScopeValue> scopeValues = new ArrayList<>();

  /**
   * The default scope always starts with SCOPE_CUSTOMER.
   */
  public Scope() {
    this.add(ScopeValue.SCOPE_CUSTOMER);
  }

  /**
   * The Scope Constructor
   *
   * @param scopes
   *          List which contains supported scopes.
   */
  public Scope(List<ScopeValue> scopes) {
    // The caller's list is used as is: it is not deduplicated, later changes to it show here, and
    // add fails if it cannot be modified.
    this.scopeValues = scopes;
  }

  /**
   * Add an scope to the scope.
   *
   * @param value the scope value to add
   */
  public final void add(ScopeValue value) {
    // Compares the string values as contains does, so two instances with the same string are kept
    // only once.
    if (!contains(value)) {
      scopeValues.add(value);
    }
  }

  /**
   * Add a List of scopes to the scope.
   *
   * @param values the scope values to add
   */
  public void addAll(List<ScopeValue> values) {
    for (ScopeValue value : values) {
      add(value);
    }
  }

  /**
   * Gets the list of scopeValues.
   *
   * @return the scopes
   */
  public List<ScopeValue> getAll() {
    // Returns the internal list itself, so changes to it change this scope.
    return scopeValues;
  }

  /**
   * Remove an scope to the scope.
   *
   * @param value the scope value to remove
   */
  public void remove(ScopeValue value) {
    // Matches by reference and removes only the first occurrence.
    scopeValues.remove(value);
  }

  /**
   * Remove all scopes.
   */
  public void removeAll() {
    // A new list is used, so a list passed to the constructor is left unchanged.
    scopeValues = new ArrayList<>();
  }

  /**
   * True if this set contains the specified scope.
   *
   * @param value the scope value to look for
   * @return true if this list contains the specified scope
   */
  public boolean contains(ScopeValue value) {
    for (ScopeValue option : scopeValues) {
      // Compares the string values, so new ScopeValue("customer") matches SCOPE_CUSTOMER; a null
      // argument throws NullPointerException.
      if (option.getValue().equals(value.getValue())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if this list contains the passed list of scopes.
   *
   * @param values the scope values to look for
   * @return true if this list contains the passed list of scopes
   */
  public boolean containsAll(List<ScopeValue> values) {
    // An empty list gives true.
    for (ScopeValue value : values) {
      if (!contains(value)) {
        return false;
      }
    }
    return true;
  }


  @Override
  public String toString() {
    return ScopeConverter.convertScopeToString(this);
  }

  /**
   * The Class ScopeValue.
   */
  public static final class ScopeValue {

    /**
     * SCOPE_CUSTOMER.
     */
    public static final ScopeValue SCOPE_CUSTOMER = new ScopeValue("customer");
    /**
     * The scope.
     */
    private String scopeValue;

    /**
     * Simple constructor.
     *
     * @param scope
     *          The scope.
     */
    public ScopeValue(final String scope) {
      this.scopeValue = scope;
    }


    /**
     * Gets the value.
     *
     * @return The scope value.
     */
    public String getValue() {
      return this.scopeValue;
    }
  }
}
