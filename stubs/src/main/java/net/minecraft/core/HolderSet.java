// Stand-in for Minecraft's HolderSet: a set of holders (a resolved tag).
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();
    int size();
    boolean contains(Holder<T> holder);

    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;

        public Named(TagKey<T> key, List<Holder<T>> contents) { this.key = key; this.contents = contents; }

        public TagKey<T> key() { return key; }
        @Override public Stream<Holder<T>> stream() { return contents.stream(); }
        @Override public int size() { return contents.size(); }
        @Override public boolean contains(Holder<T> holder) { return holder.is(key); }
        @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }
    }
}
