/*
 * Checks that NodeNavigator hands each event to the first node whose predicate accepts it, and
 * only while a target is bound.
 */
package io.gallero.sdk.ui.utils.navigator;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NodeNavigatorTest {

  @Test
  public void runsTheFirstMatchingNodeWhileBoundAndDropsEventsOtherwise() {
    List<String> calls = new ArrayList<>();
    // Node order matters: the catch-all node comes last, so 7 reaches the Integer node and never
    // the catch-all.
    NodeNavigator<List<String>> navigator = new NodeNavigator<>(fj.data.List.list(
      Nodes.actionNode(Nodes.anyOf(fj.data.List.list("CANCEL", "BACK")), (target, event) -> target.add("cancel " + event)),
      Nodes.actionNode(event -> event instanceof Integer, (target, event) -> target.add("number " + event)),
      Nodes.actionNode(event -> true, (target, event) -> target.add("any " + event))));

    // Sent before bind, this event is dropped.
    navigator.navigate("CANCEL");
    navigator.bind(calls);
    navigator.navigate("BACK");
    navigator.navigate(7);
    navigator.navigate("OTHER");
    navigator.unbind();
    // Sent after unbind, 8 is dropped too, so calls ends with "any OTHER".
    navigator.navigate(8);

    assertEquals(List.of("cancel BACK", "number 7", "any OTHER"), calls);
  }
}
