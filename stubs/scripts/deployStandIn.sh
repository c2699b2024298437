#!/bin/sh
# Stand-in for the deployment scripts that the app admin services run (outside tooling that creates,
# deploys, promotes, syncs and removes spun-off apps and their services on a cluster; not rebuilt
# here). Every partnerpPortal.*Script* setting of bramezoConfig.properties points at it. It changes
# nothing: it prints what it was asked to act on and succeeds, or fails when it was given nothing to
# act on (no app name, app config, yaml file or resources path).
target="$appName$appConfigName$DestAppName$yamlFilePath$resourcesPath"
if [ -z "$target" ]; then
  echo "deploy stand-in: no app, app config, yaml file or resources path given" >&2
  exit 1
fi
echo "deploy stand-in: app=$appName$DestAppName config=$appConfigName yaml=$yamlFilePath resources=$resourcesPath service=$seviceName$serviceName"
