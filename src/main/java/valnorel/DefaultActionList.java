package valnorel;

/**
 * Actions run once the main screen is shown after the splash. The trial check comes first: an
 * expired trial stops the chain, so nothing else starts. Then the app marks itself started in the
 * foreground, checks its provisioning, offers the debug logs of a crash by mail and may ask for a
 * rating.
 */
public class DefaultActionList extends CompositeStartupAction {

    public DefaultActionList() {
        this.actions = new ActivityAction[] {
                new TimeLimitedVersionAction(),
                new AppInitStartupAction(),
                new ReprovisioningStartupAction(),
                new DebugMailStartupAction(),
                new RatingStartupAction()
        };
    }
}
