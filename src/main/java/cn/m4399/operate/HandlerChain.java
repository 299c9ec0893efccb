package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The handlers that a result goes through, in the order they were added.
 */
public class HandlerChain<DataType> {
    private final List<ResultHandler<DataType>> handlers;
    private final int index;

    private HandlerChain(List<ResultHandler<DataType>> handlers, int index) {
        this.handlers = handlers;
        this.index = index;
    }

    /**
     * Gives the result to the first handler, with the rest of the chain as its next.
     */
    public void handle(@NonNull AlResult<DataType> result) {
        // Past the last handler the result is dropped. A handler that does not call its next ends
        // the chain there.
        if (index < handlers.size()) {
            // Each step builds a new chain over the same list, so a chain can be handled more than
            // once.
            handlers.get(index).handle(result, new HandlerChain<>(handlers, index + 1));
        }
    }

    public static class Builder<DataType> {
        private final List<ResultHandler<DataType>> handlers = new ArrayList<>();

        public Builder<DataType> add(ResultHandler<DataType> handler) {
            handlers.add(handler);
            return this;
        }

        public HandlerChain<DataType> build() {
            // The built chain shares the builder's list, so handlers added after build reach it
            // too.
            return new HandlerChain<>(handlers, 0);
        }
    }
}
