/*
 * Immutable value key made of a name, two formats and two counts. equals and hashCode cover all
 * five fields, so the key can index hash-based maps.
 */
package codec.core;

import media.Format;

import util.Assertions;

public final class ComponentKey {
  public final String name;

  public final Format first;

  public final Format second;

  public final int firstCount;
  public final int secondCount;

  public ComponentKey(String name, Format first, Format second, int firstCount, int secondCount) {
    // At most one of the two counts may be non-zero.
    Assertions.checkArgument(firstCount == 0 || secondCount == 0);
    // An empty name or a null format is rejected here, which lets equals and hashCode dereference
    // the fields without null checks.
    this.name = Assertions.checkNotEmpty(name);
    this.first = Assertions.checkNotNull(first);
    this.second = Assertions.checkNotNull(second);
    this.firstCount = firstCount;
    this.secondCount = secondCount;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ComponentKey other = (ComponentKey) o;
    return firstCount == other.firstCount
        && secondCount == other.secondCount
        && name.equals(other.name)
        && first.equals(other.first)
        && second.equals(other.second);
  }

  @Override
  public int hashCode() {
    int result = 17;
    // hashCode uses the same five fields as equals, so equal keys always hash alike. With both
    // counts 0, the result is 17*31*31 = 16337 before the name hash is mixed in.
    result = 31 * result + firstCount;
    result = 31 * result + secondCount;
    result = 31 * result + name.hashCode();
    result = 31 * result + first.hashCode();
    result = 31 * result + second.hashCode();
    return result;
  }
}
